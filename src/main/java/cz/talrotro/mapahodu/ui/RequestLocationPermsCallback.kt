package cz.talrotro.mapahodu.ui

/**
 * A callback used when requesting location permissions.
 */
object RequestLocationPermsCallback : (Map<String, Boolean>) -> Unit {
    /**
     * The result map is ignored.
     *
     * @param it The result in the form of a map with permission name to boolean whether the permission was granted.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") it: Map<String, Boolean>) = Unit
}
