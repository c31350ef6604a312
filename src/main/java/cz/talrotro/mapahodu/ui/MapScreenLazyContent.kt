/*
 * Fills a lazy list with the map screen's filter panel: header, quick mode, type toggles, date
 * range, band selection, a reset/apply button row and a closing item. All filter, toast, loading,
 * event and map state comes in as caller-owned state holders, so the rows read and write the same
 * values the screen uses. Apply closes the panel and starts a reload through refreshNow in the
 * given coroutine scope. As a function of LazyListScope, an instance can be passed wherever lazy
 * list content is expected.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.BandDto
import cz.talrotro.mapahodu.data.EventDto
import cz.talrotro.mapahodu.data.Repository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap

internal class MapScreenLazyContent(
    private val showFilters: MutableState<Boolean>,
    private val quickMode: MutableState<QuickMode>,
    private val typeHody: MutableState<Boolean>,
    private val typePles: MutableState<Boolean>,
    private val typeJine: MutableState<Boolean>,
    private val showDateFromPicker: MutableState<Boolean>,
    private val dateFrom: MutableState<LocalDate?>,
    private val showDateToPicker: MutableState<Boolean>,
    private val dateTo: MutableState<LocalDate?>,
    private val bandQuery: MutableState<String>,
    private val selectedBands: MutableState<List<BandDto>>,
    private val bandSuggestions: MutableState<List<BandDto>>,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val ctx: Context,
    private val lastToastMsg: MutableState<String?>,
    private val lastToastAt: MutableState<Long>,
    private val toastJob: MutableState<Job?>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val allEvents: MutableState<List<EventDto>>,
    private val mapLibreMap: MutableState<MapLibreMap?>,
    private val filteredEventsState: State<List<EventDto>>,
) : (LazyListScope) -> Unit {
    /**
     * Items are added in a fixed order with no keys, so each is identified by its position and the
     * panel shows them top to bottom in this sequence.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { FilterHeader(showFilters) }
        lazyColumn.item { QuickModeFilter(quickMode) }
        lazyColumn.item { TypeFilters(typeHody, typePles, typeJine) }
        // A fresh DateRowItem is built each time this item composes, and its invoke runs with it
        // as receiver inside the item's content.
        lazyColumn.item { with(DateRowItem(showDateFromPicker, dateFrom, showDateToPicker, dateTo)) { invoke() } }
        lazyColumn.item {
            with(MapScreenSelectedBandsItem(
                bandQuery,
                selectedBands,
                bandSuggestions,
            )) { invoke() }
        }
        lazyColumn.item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Remember has no keys, so the reset action is created once for this item and
                // keeps the state holders it captured on first composition.
                val onReset = remember { MapScreenResetFilters(quickMode, typeHody, typePles, typeJine, dateFrom, dateTo, bandQuery, bandSuggestions, selectedBands) }
                OutlinedButton(onClick = onReset,
                               modifier = Modifier.weight(1f)) { ResetFiltersLabel() }
                // Hide the filter panel, then reload events with the chosen filters
                val onApplyClick: () -> Unit = {
                    showFilters.value = false
                    scope.launch {
                        // The reload runs in the coroutine launched in scope, so the click handler
                        // returns at once and the work lasts as long as that scope.
                        refreshNow(repo, ctx, scope, lastToastMsg, lastToastAt, toastJob, isLoading, error, dateFrom, dateTo,
                                   allEvents, mapLibreMap, filteredEventsState)
                    }
                }
                Button(onClick = onApplyClick) { ApplyFiltersLabel() }
            }
        }
        // The call to filterListEnd runs each time invoke runs, and its result becomes the last
        // item's content.
        lazyColumn.item(content = filterListEnd())
    }
}
