/*
 * Restores every map-screen filter to its default in a single call. It implements () -> Unit, so
 * it can be passed directly wherever a no-argument callback is expected.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.mapahodu.data.BandDto
import java.time.LocalDate

internal class MapScreenResetFilters(
    private val quickMode: MutableState<QuickMode>,
    private val typeHody: MutableState<Boolean>,
    private val typePles: MutableState<Boolean>,
    private val typeJine: MutableState<Boolean>,
    private val dateFrom: MutableState<LocalDate?>,
    private val dateTo: MutableState<LocalDate?>,
    private val bandQuery: MutableState<String>,
    private val bandSuggestions: MutableState<List<BandDto>>,
    private val selectedBands: MutableState<List<BandDto>>,
) : () -> Unit {
    override fun invoke() {
        // The defaults are the this-weekend quick mode, all three event types enabled, and no date
        // bounds.
        quickMode.value = QuickMode.THIS_WEEKEND
        typeHody.value = true
        typePles.value = true
        typeJine.value = true
        dateFrom.value = null
        dateTo.value = null
        // The band query, its suggestions and the selected bands are cleared together, so the
        // search box, the suggestion card and the selection list all reset at once.
        bandQuery.value = ""
        bandSuggestions.value = emptyList()
        selectedBands.value = emptyList()
    }
}
