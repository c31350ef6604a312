/*
 * Sets up the map once MapLibre provides it. It stores the map, enables compass, rotate and tilt
 * gestures, and loads the bundled style. It then adds an event source drawn by a shadow layer and
 * an icon layer, plus an empty me-src source with its own layer. Marker taps open the event sheet.
 * Readiness is flagged last, just before fitToEvents runs.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import cz.talrotro.mapahodu.data.EventDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

internal suspend fun setupMapScreen(
    view: MapView,
    mapLibreMap: MutableState<MapLibreMap?>,
    filteredEventsState: State<List<EventDto>>,
    showList: MutableState<Boolean>,
    scope: CoroutineScope,
    sheetJob: MutableState<Job?>,
    sheetState: SheetState,
    selected: MutableState<EventDto?>,
    isStyleReady: MutableState<Boolean>,
) {
    // This call returns at once and the body runs later in MapLibre's callback, so this suspend
    // function never waits for the map.
    view.getMapAsync { map ->
        mapLibreMap.value = map
        map.uiSettings.apply {
            isCompassEnabled = true
            isRotateGesturesEnabled = true
            isTiltGesturesEnabled = true
        }
        // Sources and layers can only be added after the style has loaded, so all of the map setup
        // sits inside this callback.
        map.setStyle(Style.Builder().fromUri("asset://map_style.json")) { style ->
            ensureMarkerImages(style)
            ensureMyLocationImage(style)

            val evSrc = GeoJsonSource("events-src")
            style.addSource(evSrc)
            evSrc.setGeoJson(makeFeatureCollection(filteredEventsState.value))

            // This layer is added before the marker layer so the blurred dark circle draws beneath
            // each icon, shifted slightly right and down.
            style.addLayer(
                CircleLayer("events-shadow", "events-src").withProperties(
                    PropertyFactory.circleColor(Color(0xFF000000).toArgb()),
                    PropertyFactory.circleOpacity(0.22f),
                    PropertyFactory.circleBlur(0.9f),
                    PropertyFactory.circleRadius(10f),
                    PropertyFactory.circleTranslate(arrayOf(0.8f, 1.4f))
                )
            )

            // Each feature's icon property must name an image in the style. The overlap flags keep
            // colliding markers visible.
            style.addLayer(
                SymbolLayer("events-layer", "events-src").withProperties(
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(1.25f)
                )
            )

            val meSrc = GeoJsonSource("me-src")
            style.addSource(meSrc)
            // The source starts with no features, so me-layer draws nothing until it is given
            // data.
            meSrc.setGeoJson(emptyMeFeatureCollection())
            style.addLayer(
                SymbolLayer("me-layer", "me-src").withProperties(
                    PropertyFactory.iconImage("me_dot"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(1.0f)
                )
            )

            // The fixed starting view is latitude 49.8, longitude 15.5 at zoom 6.6. It is set
            // before fitToEvents is called below.
            map.cameraPosition = CameraPosition.Builder().target(LatLng(49.8, 15.5)).zoom(6.6).build()

            // A tap on an event marker opens the sheet for the matching event
            map.addOnMapClickListener { point ->
                val screenPoint = map.projection.toScreenLocation(point)
                val feats = map.queryRenderedFeatures(screenPoint, "events-layer")
                val f = feats.firstOrNull()
                if (f != null) {
                    // The number property, for example 42.0, becomes 42L to match EventDto.id. A
                    // missing id, or an id not in the current filtered list, gives false.
                    f.getNumberProperty("id")?.toLong()?.let { id ->
                        val ev = filteredEventsState.value.firstOrNull { it.id == id }
                        if (ev != null) {
                            showList.value = false
                            openSheet(scope, sheetJob, sheetState, selected, ev)
                            // Returning true marks the tap as consumed, while false lets other
                            // click listeners handle it.
                            true
                        } else false
                    } ?: false
                } else false
            }

            isStyleReady.value = true
            fitToEvents(map, filteredEventsState.value)
        }
    }
}
