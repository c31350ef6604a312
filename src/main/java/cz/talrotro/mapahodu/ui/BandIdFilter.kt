package cz.talrotro.mapahodu.ui

import cz.talrotro.mapahodu.data.EventDto

/**
 * Keeps an event if at least one of its bands has a selected id.
 */
internal class BandIdFilter(
    private val bandIds: Set<Int>,
) : (EventDto) -> Boolean {

    // An empty selection lets every event through.
    override fun invoke(ev: EventDto): Boolean = bandIds.isEmpty() || ev.bands.any { bandIds.contains(it.id) }
}
