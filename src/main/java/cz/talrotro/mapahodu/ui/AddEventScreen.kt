/*
 * Builds a Compose form for creating an event: a type, a place name, a point picked on an embedded
 * MapLibre map, start and end dates, optional band names, a link and a description. Every form
 * value lives in a remembered MutableState holder. The holders themselves, not just their values,
 * are passed to AddEventButtons in the bottom bar and to the map helpers below, so all of them
 * read and write the same state the screen shows. On style load the map gets two GeoJSON sources
 * with symbol layers, one for the picked point and one for the device location, and isStyleReady
 * is set only after both exist. Marker updates check the map and that flag first, so a call made
 * before loading does nothing; band suggestions are drawn from the repository's local cache
 * whenever the query changes.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cz.talrotro.mapahodu.data.BandDto
import cz.talrotro.mapahodu.data.Repository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Source and layer ids created during style setup and looked up again by the marker helpers and
 * the location listener. Each lookup must use the same string, or getSourceAs returns null and the
 * update is silently skipped.
 */
private const val ADD_ME_LAYER = "add-me-layer"
private const val ADD_ME_SRC = "add-me-src"
private const val ADD_SEL_LAYER = "add-selected-layer"
private const val ADD_SEL_SRC = "add-selected-src"

/** The types offered by the type dropdown, in the order the code knows them (NormType, iconForType). */
private val EVENT_TYPES = listOf("Hody", "Ples", "Jiné")

/**
 * Screen entry point. onOpenDrawer and onDone are wired to the top bar buttons, and onDone is also
 * handed to AddEventButtons together with the repository, context, coroutine scope and form state
 * holders. The date dialogs are composed after the Scaffold, so they are part of the same
 * composition and share its state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEventScreen(
    repo: Repository,
    onOpenDrawer: () -> Unit,
    onDone: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Form state
    val selectedTypeState = remember { mutableStateOf("Hody") }
    var selectedType by selectedTypeState
    val placeState = remember { mutableStateOf("") }
    var place by placeState
    val pickedLatLngState = remember { mutableStateOf<LatLng?>(null) }
    var pickedLatLng by pickedLatLngState

    val startDateState = remember { mutableStateOf<LocalDate?>(null) }
    var startDate by startDateState
    val endDateState = remember { mutableStateOf<LocalDate?>(null) }
    var endDate by endDateState
    var showStartPicker by remember { mutableStateOf(false) }
    var showEndPicker by remember { mutableStateOf(false) }

    val fbLinkState = remember { mutableStateOf("") }
    var fbLink by fbLinkState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState

    val isSubmittingState = remember { mutableStateOf(false) }
    val submitErrorState = remember { mutableStateOf<String?>(null) }
    var submitError by submitErrorState

    // Bands (offline-first: lokální vyhledávání v cache)
    var allBands by remember { mutableStateOf<List<BandDto>>(emptyList()) }
    // Keyed on Unit, so the full local band list is loaded once when the screen enters composition
    // and not again on recomposition.
    LaunchedEffect(Unit) {
        allBands = repo.getBandsLocalAll()
    }

    var bandQuery by remember { mutableStateOf("") }
    var bandSuggestions by remember { mutableStateOf<List<BandDto>>(emptyList()) }
    val selectedBandsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var selectedBands by selectedBandsState

    // Restarts whenever the query text or the selected list changes, and a restart cancels the
    // previous search; at most 20 suggestions are requested. An empty query is passed through as
    // is, so the repository decides what to return for it.
    LaunchedEffect(bandQuery, selectedBands) {
        bandSuggestions = repo.searchBandsLocal(bandQuery, 20, selectedBands)
    }

    // My location for display on map
    var myLocation by remember { mutableStateOf<Location?>(null) }

    // The result callback is empty. Granting permission changes nothing on screen by itself, and
    // the next tap on the locate button re-checks permission.
    val requestLocationPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // MapLibre picker map
    val mapLibreMapState = remember { mutableStateOf<MapLibreMap?>(null) }
    var mapLibreMap by mapLibreMapState
    val isStyleReadyState = remember { mutableStateOf(false) }
    var isStyleReady by isStyleReadyState

    // The MapView is created once per composition and kept across recompositions. onCreate gets an
    // empty Bundle, so no saved map state is restored.
    val mapView = remember {
        MapView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            onCreate(Bundle())
        }
    }

    // Drives the view's lifecycle from composition: it is started and resumed when the effect
    // enters, then paused, stopped and destroyed in reverse order when the screen leaves
    // composition.
    DisposableEffect(mapView) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Permission is checked only when this effect first runs, and updates are requested only if it
    // is held at that point. The same listener is registered for both providers, so myLocation
    // holds whichever fix arrived last, and onDispose unregisters it from both.
    DisposableEffect(Unit) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = object : LocationListener {
            // Reads mapLibreMap and isStyleReady through their delegates on every call, so it sees
            // the current values rather than those present when the listener was created. Before
            // the style is ready only myLocation is updated and the dot is not drawn.
            override fun onLocationChanged(location: Location) {
                myLocation = location
                val map = mapLibreMap ?: return
                if (!isStyleReady) return
                map.style?.getSourceAs<GeoJsonSource>(ADD_ME_SRC)?.setGeoJson(
                    Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
                )
            }
        }
        if (hasLocationPermission(ctx)) {
            try {
                // Updates arrive no more often than every 2000 ms and only after at least 2 m of
                // movement; an exception, such as a missing provider, is swallowed so the network
                // request below still runs.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 2f, listener)
            } catch (_: Throwable) {
            }
            try {
                // Network fixes are throttled more loosely than GPS: every 3000 ms and 5 m at
                // minimum.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 5f, listener)
            } catch (_: Throwable) {
            }
        }
        onDispose { lm.removeUpdates(listener) }
    }

    LaunchedEffect(mapView) {
        // The callback runs once the map is ready. mapLibreMap is set right away, but the marker
        // helpers still stay inactive until the style callback below sets isStyleReady.
        mapView.getMapAsync { map ->
            mapLibreMap = map
            map.uiSettings.isCompassEnabled = true
            map.uiSettings.isRotateGesturesEnabled = true
            map.uiSettings.isTiltGesturesEnabled = true

            // Everything in this callback depends on the style being loaded. Sources must exist
            // before layers that refer to them by id, and the image helpers run before any layer
            // that names an icon is added.
            map.setStyle(Style.Builder().fromUri("asset://map_style.json")) { style ->
                ensureMarkerImages(style)
                ensureMyLocationImage(style)

                // Selected marker source+layer
                val selSrc = GeoJsonSource(ADD_SEL_SRC)
                style.addSource(selSrc)
                selSrc.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
                val selLayer = SymbolLayer(ADD_SEL_LAYER, ADD_SEL_SRC).withProperties(
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(1.25f)
                )
                // Added before the "me" layer, so the location dot is drawn above the selected
                // marker when they overlap.
                style.addLayer(selLayer)

                // "Me" marker source+layer
                val meSrc = GeoJsonSource(ADD_ME_SRC)
                style.addSource(meSrc)
                meSrc.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
                // Uses one fixed icon name for every feature, unlike the selected layer, which
                // reads its icon from the feature.
                val meLayer = SymbolLayer(ADD_ME_LAYER, ADD_ME_SRC).withProperties(
                    PropertyFactory.iconImage("me_dot"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(1.0f)
                )
                style.addLayer(meLayer)

                // Every tap stores the point and redraws the selected marker with the current
                // type's icon. Returning true marks the click as consumed by this listener.
                map.addOnMapClickListener { p ->
                    pickedLatLng = p
                    setSelectedOnMap(mapLibreMapState, isStyleReadyState, selectedTypeState, p)
                    true
                }

                // Sets the initial camera target at zoom 5. It is applied only after the style
                // loads, not when the map object first appears.
                map.cameraPosition = CameraPosition.Builder()
                    .target(LatLng(49.1951, 16.6068))
                    .zoom(5.0)
                    .build()

                // Set last, after both sources and layers have been added, so every guard on this
                // flag also guarantees the sources can be found.
                isStyleReady = true
            }
        }
    }

    // Re-apply selected marker when type changes (icon class)
    LaunchedEffect(selectedType) {
        // Only runs when a point has been picked. Changing the type then swaps the marker icon,
        // for example from m_hody to m_ples, without moving the marker.
        val ll = pickedLatLng ?: return@LaunchedEffect
        setSelectedOnMap(mapLibreMapState, isStyleReadyState, selectedTypeState, ll)
    }

    // Clear selected marker when the selection is reset
    LaunchedEffect(pickedLatLng) {
        // Nothing in this screen body sets pickedLatLng back to null. A null reached this way
        // empties the selected source; the effect also runs on first composition, when the guards
        // inside the helper stop it because the style is not ready yet.
        if (pickedLatLng == null) {
            clearSelectedOnMap(mapLibreMapState, isStyleReadyState)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Přidat akci") },
                navigationIcon = { TextButton(onClick = onOpenDrawer) { Text("Menu") } },
                actions = { TextButton(onClick = onDone) { Text("Hotovo") } }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                // AddEventButtons returns a composable lambda, and the trailing () invokes it
                // right here inside the Surface.
                AddEventButtons(
                    onDone, isSubmittingState, scope, repo, ctx, submitErrorState, placeState, pickedLatLngState,
                    startDateState, endDateState, descriptionState, selectedTypeState, fbLinkState, selectedBandsState
                )()
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
        ) {
            Spacer(Modifier.height(8.dp))

            // An error card is shown only while submitErrorState holds text. That holder is shared
            // with AddEventButtons, which is the only code here that receives it.
            if (submitError != null) {
                Spacer(Modifier.height(10.dp))
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(
                        text = submitError ?: "",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Typ události", style = MaterialTheme.typography.labelLarge)

            var expanded by remember { mutableStateOf(false) }
            // The text field is read-only, so selectedType only changes through the menu items.
            // The anchor toggles the menu open or closed, and dismissing it closes it.
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
                OutlinedTextField(
                    value = selectedType,
                    onValueChange = { selectedType = it },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Typ") },
                    singleLine = true
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    EVENT_TYPES.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t) },
                            onClick = {
                                selectedType = t
                                expanded = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = place,
                onValueChange = { place = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Místo (vyhledej nebo zadej) *") },
                singleLine = true
            )

            Spacer(Modifier.height(10.dp))
            Text("Vyber místo v mapě", style = MaterialTheme.typography.labelLarge)

            // Map
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
            ) {
                // The factory returns the same remembered MapView each time, so the map and its
                // loaded style survive recomposition of this Box.
                AndroidView(
                    factory = { mapView },
                    modifier = Modifier.fillMaxSize()
                )

                // Locate-me button
                SmallFloatingActionButton(
                    onClick = {
                        if (!hasLocationPermission(ctx)) {
                            // Without permission a tap only starts the request and returns, so the
                            // camera is not moved on that tap.
                            requestLocationPerms.launch(
                                arrayOf(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                            return@SmallFloatingActionButton
                        }
                        val map = mapLibreMap ?: return@SmallFloatingActionButton

                        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        val loc = myLocation ?: try {
                            // When no live update has arrived yet, falls back to the last known
                            // GPS fix and then the network fix. Any exception turns the result
                            // into null.
                            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        } catch (_: Throwable) {
                            null
                        }

                        if (loc != null) {
                            val ll = LatLng(loc.latitude, loc.longitude)
                            // Zoom 17 centred on the fix. If there is no fix at all, the zoom is
                            // still changed to 17 around the current camera target.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 17.0))
                        } else {
                            map.animateCamera(CameraUpdateFactory.zoomTo(17.0))
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp),
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    Text("⦿")
                }
            }

            // Shows the point to six decimals. String.format uses the default locale, so the
            // decimal separator follows device settings.
            if (pickedLatLng != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Vybráno: ${"%.6f".format(pickedLatLng!!.latitude)}, ${"%.6f".format(pickedLatLng!!.longitude)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("Datum", style = MaterialTheme.typography.labelLarge)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedButton(
                    onClick = { showStartPicker = true },
                    modifier = Modifier.weight(1f)
                ) {
                    // Labels show the chosen date in ISO form (yyyy-MM-dd), or a prompt text while
                    // none is set.
                    Text(startDate?.let { "Od: ${it.format(DateTimeFormatter.ISO_LOCAL_DATE)}" } ?: "Vybrat OD")
                }
                OutlinedButton(
                    onClick = { showEndPicker = true },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(endDate?.let { "Do: ${it.format(DateTimeFormatter.ISO_LOCAL_DATE)}" } ?: "Vybrat DO")
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Hudební soubory (volitelné)", style = MaterialTheme.typography.labelLarge)

            OutlinedTextField(
                value = bandQuery,
                onValueChange = { bandQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Hledat kapelu (Enter pro přidání)") },
                singleLine = true
            )

            // Tapping a suggestion appends its name exactly as stored in the cache, with no
            // duplicate check, and clears the query, which restarts the search effect.
            if (bandSuggestions.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Column {
                        bandSuggestions.forEach { b ->
                            Text(
                                b.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedBands = selectedBands + b.name
                                        bandQuery = ""
                                    }
                                    .padding(12.dp)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Adds the trimmed query as a free-text band name. If " abc " is typed while "Abc"
                // is already selected, it is trimmed to "abc", matched ignoring case and not
                // added, but the query and suggestions are cleared either way.
                OutlinedButton(
                    onClick = {
                        val q = bandQuery.trim()
                        if (q.isNotEmpty() && selectedBands.none { it.equals(q, ignoreCase = true) }) {
                            selectedBands = selectedBands + q
                        }
                        bandQuery = ""
                        bandSuggestions = emptyList()
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Přidat")
                }
                Text(
                    "Vybráno: ${selectedBands.size}",
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
            }

            if (selectedBands.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    selectedBands.forEach { n ->
                        AssistChip(
                            onClick = { },
                            label = { Text(n) },
                            trailingIcon = {
                                Text(
                                    "✕",
                                    modifier = Modifier.clickable {
                                        // Removes every entry exactly equal to this chip's name,
                                        // so entries that differ only in case stay.
                                        selectedBands = selectedBands.filterNot { it == n }
                                    }
                                )
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Uri keyboard type only changes the soft keyboard layout; the text is not validated
            // here.
            OutlinedTextField(
                value = fbLink,
                onValueChange = { fbLink = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Facebook link") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Popis *") },
                supportingText = { Text("${description.length} znaků") },
                maxLines = 6,
                minLines = 3
            )

            Spacer(Modifier.height(24.dp))
        }
    }

    // Dates pickers
    if (showStartPicker) {
        // Both OK and Cancel only close the dialog, because the date is written to startDate as
        // soon as the picker selection changes, not on confirmation.
        DatePickerDialog(
            onDismissRequest = { showStartPicker = false },
            confirmButton = {
                TextButton(onClick = { showStartPicker = false }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showStartPicker = false }) { Text("Zrušit") }
            }
        ) {
            // The date is converted at UTC midnight in both directions, matching the UTC millis
            // the Material 3 DatePicker uses, so a day goes in and comes back unchanged. Using a
            // zone west of UTC would turn the same millis into the previous day.
            val initialMillis = startDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
            val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
            DatePicker(state = state)
            LaunchedEffect(state.selectedDateMillis) {
                val ms = state.selectedDateMillis ?: return@LaunchedEffect
                val picked = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                startDate = picked
                val end = endDate
                // Keeps start on or before end: if the new start is after the current end, the end
                // is moved forward to the same day.
                if (end != null && end.isBefore(picked)) {
                    endDate = picked
                }
            }
        }
    }

    if (showEndPicker) {
        DatePickerDialog(
            onDismissRequest = { showEndPicker = false },
            confirmButton = {
                TextButton(onClick = { showEndPicker = false }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showEndPicker = false }) { Text("Zrušit") }
            }
        ) {
            val initialMillis = endDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
            val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
            DatePicker(state = state)
            LaunchedEffect(state.selectedDateMillis) {
                val ms = state.selectedDateMillis ?: return@LaunchedEffect
                val picked = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                // Mirrors the start picker. If the chosen end is before the current start, the
                // start is pulled back to the same day, so start on or before end holds whenever
                // both are set.
                endDate = picked
                val start = startDate
                if (start != null && start.isAfter(picked)) {
                    startDate = picked
                }
            }
        }
    }
}

// Helpers of the add-event screen. They read and write the screen's state, handle band names,
// location permission, and the map markers.

internal fun isOnline(ctx: Context): Boolean {
  // Returns true only if an active network exists and reports both internet capability and
  // validation. A network that is connected but not validated counts as offline.
  val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  val net = cm.activeNetwork ?: return false
  val caps = cm.getNetworkCapabilities(net) ?: return false
  return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

// Trims the name and collapses runs of whitespace into single spaces.
private fun normalizeBandName(s: String): String = s.trim().replace(Regex("\\s+"), " ")

/**
 * Normalizes the name first, so "  Big   Band " becomes "Big Band". Blank results and names
 * already selected, compared ignoring case, are dropped without clearing anything; on success the
 * query and suggestions are both reset.
 */
private fun addBand(
    selectedBands: MutableState<List<String>>,
    bandQuery: MutableState<String>,
    bandSuggestions: MutableState<List<BandDto>>,
    name: String,
) {
  val n = normalizeBandName(name)
  if (n.isBlank()) return
  if (selectedBands.value.any { it.equals(n, ignoreCase = true) }) return

  selectedBands.value = selectedBands.value + n
  bandQuery.value = ""
  bandSuggestions.value = emptyList()
}

/**
 * Matches ignoring case, so removing "abc" also removes "Abc".
 */
private fun removeBand(selectedBands: MutableState<List<String>>, name: String) {
  selectedBands.value = selectedBands.value.filterNot { it.equals(name, ignoreCase = true) }
}

/**
 * Either fine or coarse permission is enough for this to return true.
 */
internal fun hasLocationPermission(ctx: Context): Boolean {
  val fine =
      ContextCompat.checkSelfPermission(
          ctx,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
  val coarse =
      ContextCompat.checkSelfPermission(
          ctx,
          Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
  return fine || coarse
}

/**
 * Matching is on a lowercased substring, and "ples" is checked before "hody". "Ples" gives m_ples,
 * "Hody" gives m_hody, and "Jiné" or any other text falls back to m_jine.
 */
internal fun iconForType(t: String): String =
    if (t.lowercase().contains("ples")) "m_ples"
    else if (t.lowercase().contains("hody")) "m_hody" else "m_jine"

/**
 * Does nothing until the map exists, the style is ready and the selected source is found.
 * Otherwise it replaces the whole source with one point whose "icon" property the selected layer
 * reads, so at most one selected marker is ever shown.
 */
private fun setSelectedOnMap(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
    type: MutableState<String>,
    p: LatLng,
) {
  val map = mapLibreMap.value ?: return
  if (!isStyleReady.value) return
  val style = map.style ?: return
  val src = style.getSourceAs<GeoJsonSource>(ADD_SEL_SRC) ?: return

  val f = Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude))
  f.addStringProperty("icon", iconForType(type.value))
  src.setGeoJson(FeatureCollection.fromFeatures(listOf(f)))
}

/**
 * Empties the selected source under the same guards, which hides the marker without removing the
 * layer.
 */
private fun clearSelectedOnMap(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
) {
  val map = mapLibreMap.value ?: return
  if (!isStyleReady.value) return
  val style = map.style ?: return
  style.getSourceAs<GeoJsonSource>(ADD_SEL_SRC)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
}

/**
 * Same guards as the marker helpers; replaces the "me" source with a single point at the given
 * location.
 */
private fun setMyDot(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
    l: Location,
) {
  val map = mapLibreMap.value ?: return
  if (!isStyleReady.value) return
  val style = map.style ?: return
  val src = style.getSourceAs<GeoJsonSource>(ADD_ME_SRC) ?: return

  val f = Feature.fromGeometry(Point.fromLngLat(l.longitude, l.latitude))
  src.setGeoJson(FeatureCollection.fromFeatures(listOf(f)))
}

/**
 * Unlike the inline locate button, this uses only the cached myLocation with no last-known
 * fallback, and it shows a toast when permission is missing or no fix exists. It animates to zoom
 * 14.8 over 650 ms.
 */
private fun centerOnMyLocation(
    requestLocationPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
    mapLibreMap: MutableState<MapLibreMap?>,
    myLocation: MutableState<Location?>,
) {
  if (!hasLocationPermission(ctx)) {
    requestLocationPerms.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    Toast.makeText(ctx, "Povol oprávnění k poloze.", Toast.LENGTH_SHORT).show()
    return
  }
  val map = mapLibreMap.value ?: return
  val loc = myLocation.value ?: run {
    Toast.makeText(ctx, "Polohu se nepodařilo zjistit.", Toast.LENGTH_SHORT).show()
    return
  }

  map.animateCamera(
      CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 14.8), 650)
}
