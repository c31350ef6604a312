/*
 * Content type function that ignores its argument and always returns null.
 */
package cz.talrotro.mapahodu.ui

object NoContentType : ((Any?) -> Void?) {
    override operator fun invoke(it: Any?): Void? = null
}
