/*
 * Acts as an event predicate that normalizes each event's type and lets the matching one of three
 * switches decide.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.mapahodu.data.EventDto

internal class EventTypeFilter(
    private val typeHody: MutableState<Boolean>,
    private val typePles: MutableState<Boolean>,
    private val typeJine: MutableState<Boolean>,
) : (EventDto) -> Boolean {

    /**
     * The switch states are read on every call, so toggling one changes later results without
     * building a new filter.
     */
    override fun invoke(ev: EventDto): Boolean = when (normalizeType(ev.type)) {
        NormType.HODY -> typeHody.value
        NormType.PLES -> typePles.value
        NormType.JINE -> typeJine.value
    }
}
