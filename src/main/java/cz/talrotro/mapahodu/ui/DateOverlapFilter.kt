/*
 * Acts as an event predicate that passes the event's start and end dates, together with the fixed
 * window bounds, to overlaps.
 */
package cz.talrotro.mapahodu.ui

import cz.talrotro.mapahodu.data.EventDto
import java.time.LocalDate

internal class DateOverlapFilter(
    private val winStart: LocalDate,
    private val winEnd: LocalDate,
) : (EventDto) -> Boolean {

    override fun invoke(ev: EventDto): Boolean = overlaps(ev.start_date, ev.end_date, winStart, winEnd)
}
