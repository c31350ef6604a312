/*
 * Bundles the Compose state holders and collaborators of the map screen so that a refresh can be
 * started as one suspend call. Invoking the object passes every held reference, in constructor
 * order, to refreshNow along with a fixed true argument. The class keeps no state of its own, so
 * all reads and writes land in the shared MutableState objects the caller supplied.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cz.talrotro.mapahodu.data.EventDto
import cz.talrotro.mapahodu.data.Repository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.maplibre.android.maps.MapLibreMap

internal class MapScreenRefreshAction(
    private val repository: Repository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val lastToastMsg: MutableState<String?>,
    private val lastToastAt: MutableState<Long>,
    private val toastJob: MutableState<Job?>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val dateFrom: MutableState<LocalDate?>,
    private val dateTo: MutableState<LocalDate?>,
    private val allEvents: MutableState<List<EventDto>>,
    private val mapLibreMap: MutableState<MapLibreMap?>,
    private val filteredEventsState: State<List<EventDto>>,
) {
    /**
     * Suspends, so it must be called from a coroutine; the scope field is only handed on to
     * refreshNow, not used here to launch anything.
     */
    suspend operator fun invoke() {
        refreshNow(
            repository,
            context,
            scope,
            lastToastMsg,
            lastToastAt,
            toastJob,
            isLoading,
            error,
            dateFrom,
            dateTo,
            allEvents,
            mapLibreMap,
            filteredEventsState,
            true
        )
    }
}
