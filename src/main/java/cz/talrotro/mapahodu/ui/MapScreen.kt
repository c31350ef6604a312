/*
 * Builds the main map screen. Events come from the repository's cache and then from its refresh,
 * pass the type, date-window and band filters, and appear as GeoJSON points on a MapLibre map or
 * in a sortable table. All state lives in remembered holders inside MapScreen and is passed by
 * reference to the helpers here and in EventSheet.kt, so a write from any of them recomposes the
 * screen. filterWindow and overlaps decide which dates pass, and refreshNow reloads with the
 * chosen dates and throttles its failure toast. makeFeatureCollection and fitToEvents turn the
 * filtered list into markers and a camera move.
 */
package cz.talrotro.mapahodu.ui

import android.Manifest
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cz.talrotro.mapahodu.data.BandDto
import cz.talrotro.mapahodu.data.EventDto
import cz.talrotro.mapahodu.data.Repository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/** The same load failure is not toasted again within this time. */
private const val TOAST_REPEAT_MS = 5000L

/**
 * Owns every piece of the screen's state, and its children and helpers get the holders themselves.
 * Its effects load cached and then fresh events, keep the band suggestions current, start the
 * MapView's lifecycle, keep the markers in step with the filters and track the device location.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    repo: Repository,
    onOpenDrawer: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Events and filters
    val allEvents = remember { mutableStateOf<List<EventDto>>(emptyList()) }
    // The defaults are this weekend's window with every type shown. The quick mode only counts
    // while both dateFrom and dateTo are null, as filterWindow shows.
    val quickMode = remember { mutableStateOf(QuickMode.THIS_WEEKEND) }
    val typeHody = remember { mutableStateOf(true) }
    val typePles = remember { mutableStateOf(true) }
    val typeJine = remember { mutableStateOf(true) }
    // An explicit bound overrides the quick mode, and refreshNow also sends both bounds to the API
    // as ISO strings, or null when unset.
    val dateFrom = remember { mutableStateOf<LocalDate?>(null) }
    val dateTo = remember { mutableStateOf<LocalDate?>(null) }
    val showDateFromPicker = remember { mutableStateOf(false) }
    val showDateToPicker = remember { mutableStateOf(false) }
    val bandQuery = remember { mutableStateOf("") }
    // selectedBands drives the band filter by id, and bandSuggestions holds the latest local
    // search for bandQuery.
    val selectedBands = remember { mutableStateOf<List<BandDto>>(emptyList()) }
    val bandSuggestions = remember { mutableStateOf<List<BandDto>>(emptyList()) }

    val showFilters = remember { mutableStateOf(false) }
    val showList = remember { mutableStateOf(false) }
    val sortKey = remember { mutableStateOf(SortKey.START) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Toast throttle state shared with refreshNow: the last failure message, when it was toasted
    // and the job that shows it.
    val lastToastMsg = remember { mutableStateOf<String?>(null) }
    val lastToastAt = remember { mutableStateOf(0L) }
    val toastJob = remember { mutableStateOf<Job?>(null) }

    // Stays null until a map is stored here, and every reader below skips its map work while it is
    // null.
    val mapLibreMap = remember { mutableStateOf<MapLibreMap?>(null) }
    // Guards the location listener, since the me-src source can only be looked up once the style
    // exists.
    val isStyleReady = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<EventDto?>(null) }
    // Holds the running show or hide of the sheet, so that openSheet and closeSheetAction in
    // EventSheet.kt can cancel one before starting the next.
    val sheetJob = remember { mutableStateOf<Job?>(null) }
    // With skipPartiallyExpanded set, the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The events that pass every filter; recomputed when an event list or a filter changes.
    val filteredEventsState = remember {
        // The day for the window is taken from LocalDate.now() each time this recomputes.
        derivedStateOf {
            // For example, with no dates set and THIS_WEEKEND chosen on a Wednesday, the window is
            // the coming Saturday to Sunday. An event running Friday to Saturday still passes,
            // because overlaps includes both ends.
            val (winStart, winEnd) = filterWindow(quickMode.value, dateFrom.value, dateTo.value, LocalDate.now())
            // The filters run in order: type, then date overlap, then band, with the band filter
            // getting the selected ids as a set.
            allEvents.value
                .filter(EventTypeFilter(typeHody, typePles, typeJine))
                .filter(DateOverlapFilter(winStart, winEnd))
                .filter(BandIdFilter(selectedBands.value.map { it.id }.toSet()))
        }
    }
    // Built once; it receives the state holders rather than their values, so reads made through
    // them see the current state.
    val refreshAction = remember {
        MapScreenRefreshAction(
            repo, ctx, scope, lastToastMsg, lastToastAt, toastJob, isLoading, error, dateFrom, dateTo,
            allEvents, mapLibreMap, filteredEventsState
        )
    }

    // Cached events at once (also offline), then the API's.
    LaunchedEffect(Unit) {
        // The cache is shown before the network call, so markers can appear without waiting for
        // the API.
        allEvents.value = repo.getCachedEvents()
        refreshAction()
    }

    // Restarts whenever the query or the selection changes, and a search still suspended at that
    // moment is cancelled, so only the newest result is stored. The limit is 20, and the names of
    // the selected bands are passed along.
    LaunchedEffect(bandQuery.value, selectedBands.value) {
        bandSuggestions.value = repo.searchBandsLocal(bandQuery.value, 20, selectedBands.value.map { it.name })
    }

    // Created once and given onCreate with an empty Bundle; remember keeps the same view across
    // recompositions.
    val mapView = remember { MapView(ctx).apply { onCreate(Bundle()) } }
    DisposableEffect(mapView) {
        // onStart and onResume run when the effect enters composition. MapViewDisposer's result is
        // the DisposableEffectResult that Compose disposes when the effect leaves.
        mapView.onStart()
        mapView.onResume()
        MapViewDisposer(mapView)
    }
    LaunchedEffect(mapView) {
        // Runs once for each MapView instance, with the same state holders the rest of the screen
        // uses.
        setupMapScreen(mapView, mapLibreMap, filteredEventsState, showList, scope, sheetJob, sheetState, selected, isStyleReady)
    }
    // The markers and the camera follow the filtered events; before the style is ready setupMapScreen
    // draws and fits them.
    LaunchedEffect(filteredEventsState.value) {
        val map = mapLibreMap.value ?: return@LaunchedEffect
        // The lookup yields null until the style holds events-src, and the ?. chain then skips the
        // update.
        map.style?.getSourceAs<GeoJsonSource>("events-src")?.setGeoJson(makeFeatureCollection(filteredEventsState.value))
        // Every change to the filtered list refits the camera, so toggling a filter moves the
        // view; an empty result leaves the camera where it is.
        fitToEvents(map, filteredEventsState.value)
    }

    // My location: asked for once; each fix moves the me_dot marker.
    val requestLocationPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), RequestLocationPermsCallback
    )
    DisposableEffect(Unit) {
        // Registered once for the composable's lifetime and removed in onDispose, so no fix
        // reaches the listener after the screen leaves.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fix that arrives before the style is ready is dropped, and the next fix after that is
        // drawn. Point.fromLngLat takes longitude first.
        val listener = LocationListener { l ->
            if (isStyleReady.value) mapLibreMap.value?.style?.getSourceAs<GeoJsonSource>("me-src")
                ?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(l.longitude, l.latitude)))
        }
        if (hasLocationPermission(ctx)) {
            try {
                // Uses GPS only, with a minimum interval of 2000 ms and a minimum distance of 2 m.
                // Any exception from the call is swallowed and leaves the screen without a
                // location dot.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 2f, listener)
            } catch (_: Throwable) {
            }
        } else {
            // Without permission, both fine and coarse location are requested and the result goes
            // to RequestLocationPermsCallback. This branch registers no listener.
            requestLocationPerms.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        onDispose { lm.removeUpdates(listener) }
    }

    // The top bar toggles the filter panel and the list, and Obnovit runs refreshAction again in
    // the remembered scope.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mapa Hodů") },
                navigationIcon = { TextButton(onClick = onOpenDrawer) { Text("Menu") } },
                actions = {
                    TextButton(onClick = { showFilters.value = !showFilters.value }) { Text("Filtry") }
                    TextButton(onClick = { showList.value = !showList.value }) {
                        Text(if (showList.value) "Na mapu" else "Seznam")
                    }
                    TextButton(onClick = { scope.launch { refreshAction() } }) { Text("Obnovit") }
                }
            )
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The Box's children stack in order: map, then list, then filter panel, with the
            // progress bar on top. The map stays composed under the others, so its view is not
            // recreated when they open.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            if (showList.value) {
                // Tapping a row selects the event and shows the bottom sheet through openSheet.
                EventTable(filteredEventsState.value, sortKey) { openSheet(scope, sheetJob, sheetState, selected, it) }
            }
            if (showFilters.value) {
                Surface(Modifier.fillMaxSize()) {
                    LazyColumn(
                        Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = MapScreenLazyContent(
                            showFilters, quickMode, typeHody, typePles, typeJine, showDateFromPicker, dateFrom,
                            showDateToPicker, dateTo, bandQuery, selectedBands, bandSuggestions, scope, repo, ctx,
                            lastToastMsg, lastToastAt, toastJob, isLoading, error, allEvents, mapLibreMap,
                            filteredEventsState
                        )
                    )
                }
            }
            if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // The sheet is composed only while an event is selected. A dismiss clears the selection
    // directly, without going through sheetJob.
    selected.value?.let { ev ->
        ModalBottomSheet(onDismissRequest = { selected.value = null }, sheetState = sheetState) {
            MapScreenSheetContent(ctx, ev, scope, sheetJob, sheetState, selected)
        }
    }

    // Each picker starts at its current bound, converted to UTC midnight millis, or with no
    // selection when the bound is null.
    if (showDateFromPicker.value) {
        val state = rememberDatePickerState(initialSelectedDateMillis = dateFrom.value?.toMillis())
        DatePickerDialog(
            onDismissRequest = HideDateFromPickerAction(showDateFromPicker),
            confirmButton = { TextButton(onClick = HideDateFromPicker(showDateFromPicker)) { Text("OK") } }
        ) { DatePicker(state = state) }
        // Runs when the dialog first shows and again on each new pick, so the bound is synced
        // before OK is pressed.
        LaunchedEffect(state.selectedDateMillis) { syncDateFromPicker(state, dateFrom, dateTo) }
    }
    if (showDateToPicker.value) {
        val state = rememberDatePickerState(initialSelectedDateMillis = dateTo.value?.toMillis())
        DatePickerDialog(
            onDismissRequest = HideDateToPickerOnDismiss(showDateToPicker),
            confirmButton = { TextButton(onClick = HideDateToPicker(showDateToPicker)) { Text("OK") } }
        ) { DatePicker(state = state) }
        // Same as for dateFrom, but for the end bound.
        LaunchedEffect(state.selectedDateMillis) { syncDateToPicker(state, dateFrom, dateTo) }
    }
}

/**
 * Gives midnight UTC of the day whatever the device zone is, matching the UTC millis that the
 * Material 3 DatePicker uses.
 */
private fun LocalDate.toMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/** The filtered events as a table; a header sorts by its column, a row opens the event. */
@Composable
private fun EventTable(events: List<EventDto>, sortKey: MutableState<SortKey>, onOpen: (EventDto) -> Unit) {
    // Sorting is ascending only and compares the raw strings. ISO dates sort in date order this
    // way, while type and place compare case-sensitively. sortedBy is stable, so ties keep the
    // incoming order.
    val sorted = when (sortKey.value) {
        SortKey.TYPE -> events.sortedBy { it.type }
        SortKey.PLACE -> events.sortedBy { it.place }
        SortKey.START -> events.sortedBy { it.start_date }
        SortKey.END -> events.sortedBy { it.end_date }
    }
    Surface(Modifier.fillMaxSize()) {
        LazyColumn {
            item {
                Row(Modifier.fillMaxWidth().padding(8.dp)) {
                    // A tap on a header only selects its key; tapping the current key again
                    // changes nothing.
                    listOf(SortKey.TYPE to "Typ", SortKey.PLACE to "Místo", SortKey.START to "Začátek", SortKey.END to "Konec")
                        .forEach { (key, label) ->
                            Text(
                                if (sortKey.value == key) "$label ▲" else label,
                                Modifier.weight(1f).clickable { sortKey.value = key },
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                }
            }
            // Rows are keyed by event id, so ids must be unique in the list, as LazyColumn rejects
            // a repeated key.
            items(sorted, key = { it.id }) { ev ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(ev) }.padding(8.dp)) {
                    // Dates show here as raw ISO text, unlike the Czech format of the sheet.
                    listOf(ev.type, ev.place, ev.start_date, ev.end_date).forEach { Text(it, Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Loads the events for dateFrom..dateTo through refreshAll and stores them; the markers follow.
 * With fitCamera the camera is fitted to the filtered events even when they did not change. A failure keeps the events shown,
 * sets error and toasts it, unless the same message was toasted within TOAST_REPEAT_MS.
 */
internal suspend fun refreshNow(
    repo: Repository,
    ctx: Context,
    scope: CoroutineScope,
    lastToastMsg: MutableState<String?>,
    lastToastAt: MutableState<Long>,
    toastJob: MutableState<Job?>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    dateFrom: MutableState<LocalDate?>,
    dateTo: MutableState<LocalDate?>,
    allEvents: MutableState<List<EventDto>>,
    mapLibreMap: MutableState<MapLibreMap?>,
    filteredEventsState: State<List<EventDto>>,
    fitCamera: Boolean = false,
) {
    // Set before the call and cleared in finally, so the progress bar also goes away on failure or
    // cancellation.
    isLoading.value = true
    try {
        // Open bounds are sent as null, and LocalDate.toString gives yyyy-MM-dd. Replacing the
        // whole list is what makes filteredEventsState and the marker effect update.
        allEvents.value = repo.refreshAll(from = dateFrom.value?.toString(), to = dateTo.value?.toString())
        error.value = null
        // filteredEventsState is read after allEvents has been replaced, so the fit uses the new
        // events.
        if (fitCamera) mapLibreMap.value?.let { fitToEvents(it, filteredEventsState.value) }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled refresh is not reported as a load failure.
        throw e
    } catch (e: Exception) {
        val msg = "Akce se nepodařilo načíst, zobrazuji uložené."
        error.value = msg
        val now = System.currentTimeMillis()
        // The message never varies, so the check works on time alone. A failure toasted at 0 ms
        // suppresses another at 3000 ms, while one at 6000 ms is toasted; at exactly 5000 ms it is
        // still suppressed, because the test is strict. The time is updated only when a toast is
        // shown.
        if (msg != lastToastMsg.value || now - lastToastAt.value > TOAST_REPEAT_MS) {
            lastToastMsg.value = msg
            lastToastAt.value = now
            // Only the newest toast job is kept. Cancelling stops a launch that has not run yet,
            // not a toast already on screen.
            toastJob.value?.cancel()
            // A Toast is made on the main thread.
            toastJob.value = scope.launch(Dispatchers.Main) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        }
    } finally {
        isLoading.value = false
    }
}

/** A Point feature per event, with its "id" and its type's "icon". */
internal fun makeFeatureCollection(events: List<EventDto>): FeatureCollection =
    FeatureCollection.fromFeatures(events.map { ev ->
        Feature.fromGeometry(Point.fromLngLat(ev.lng, ev.lat)).apply {
            // The point above is built longitude first, as GeoJSON requires, and id is stored as a
            // number property.
            addNumberProperty("id", ev.id)
            // icon holds whatever iconForType returns for the raw type string.
            addStringProperty("icon", iconForType(ev.type))
        }
    })

internal fun emptyMeFeatureCollection(): FeatureCollection = FeatureCollection.fromFeatures(emptyList())

internal fun fitToEvents(map: MapLibreMap, events: List<EventDto>) {
    // An empty list leaves the camera unchanged.
    if (events.isEmpty()) return
    val points = events.map { LatLng(it.lat, it.lng) }
    // A single event cannot form bounds with any extent, so it is centred at zoom 12. Two or more
    // events are fitted inside bounds with 80 px of padding.
    map.moveCamera(
        if (points.size == 1) CameraUpdateFactory.newLatLngZoom(points[0], 12.0)
        else CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { points.forEach { include(it) } }.build(), 80)
    )
}

/** In iconForType's order: "ples" first, then "hody", ignoring case. */
internal fun normalizeType(t: String): NormType = when {
    // ples is tested first, so "hody a ples" becomes PLES, and a type with neither word, such as
    // "Jiné", becomes JINE. lowercase() does not depend on the device locale.
    t.lowercase().contains("ples") -> NormType.PLES
    t.lowercase().contains("hody") -> NormType.HODY
    else -> NormType.JINE
}

/** Whether the ISO dates start..end overlap winStart..winEnd, both ends included. */
internal fun overlaps(start: String, end: String, winStart: LocalDate, winEnd: LocalDate): Boolean =
    !LocalDate.parse(end).isBefore(winStart) && !LocalDate.parse(start).isAfter(winEnd)

/**
 * The date window of the filters: dateFrom..dateTo when either is set (an open end unbounded),
 * else the quick mode's: this weekend (Saturday and Sunday; today on a Sunday), or from today on.
 */
internal fun filterWindow(quickMode: QuickMode, dateFrom: LocalDate?, dateTo: LocalDate?, today: LocalDate): Pair<LocalDate, LocalDate> =
    if (dateFrom != null || dateTo != null) (dateFrom ?: LocalDate.MIN) to (dateTo ?: LocalDate.MAX)
    else when (quickMode) {
        // nextOrSame keeps today when it is Sunday. On a Saturday the window is today and
        // tomorrow; on a Monday it is the Saturday and Sunday five and six days ahead.
        QuickMode.THIS_WEEKEND -> today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).let { it.minusDays(1) to it }
        // Starts today with no end, so an event that began earlier but ends today or later still
        // overlaps.
        QuickMode.ALL_UPCOMING -> today to LocalDate.MAX
    }

/**
 * Title row of the filter panel; ✕ hides the panel by clearing showFilters.
 */
@Composable
internal fun FilterHeader(showFilters: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Filtry", style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = { showFilters.value = false }) { Text("✕") }
    }
}

/**
 * Two exclusive chips. The chosen mode only affects the window while no date bound is set.
 */
@Composable
internal fun QuickModeFilter(quickMode: MutableState<QuickMode>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(QuickMode.THIS_WEEKEND to "Tento víkend", QuickMode.ALL_UPCOMING to "Vše nadcházející").forEach { (mode, label) ->
            FilterChip(selected = quickMode.value == mode, onClick = { quickMode.value = mode }, label = { Text(label) })
        }
    }
}

/**
 * Three independent toggles: each chip flips its own holder, so all three may be off at once.
 */
@Composable
internal fun TypeFilters(typeHody: MutableState<Boolean>, typePles: MutableState<Boolean>, typeJine: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(typeHody to "Hody", typePles to "Plesy", typeJine to "Jiné").forEach { (state, label) ->
            FilterChip(selected = state.value, onClick = { state.value = !state.value }, label = { Text(label) })
        }
    }
}

/** The reset button's label. */
@Composable
internal fun ResetFiltersLabel() = Text("Obnovit výchozí")

/** The apply button's label. */
@Composable
internal fun ApplyFiltersLabel() = Text("Použít")

/** The filter list's closing item. */
internal fun filterListEnd(): @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
