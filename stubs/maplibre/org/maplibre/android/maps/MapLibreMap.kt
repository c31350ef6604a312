// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.maps

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.hypot
import kotlin.math.pow

class UiSettings {
    var isCompassEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

/** Linear around the camera target at the camera zoom, centred in the view. */
class Projection internal constructor(private val map: MapLibreMap) {
    /**
     * Pixels per degree at the camera zoom, the same on both axes. MapLibre itself uses Web
     * Mercator, where a degree of latitude takes more pixels the farther it is from the equator.
     */
    private val ppd get() = 256 * 2.0.pow(map.cameraPosition.zoom) / 360
    private val t get() = map.cameraPosition.target!!

    fun toScreenLocation(latLng: LatLng) = PointF(
        (map.view.width / 2.0 + (latLng.longitude - t.longitude) * ppd).toFloat(),
        (map.view.height / 2.0 - (latLng.latitude - t.latitude) * ppd).toFloat(),
    )

    fun fromScreenLocation(point: PointF) = LatLng(
        t.latitude - (point.y - map.view.height / 2.0) / ppd,
        t.longitude + (point.x - map.view.width / 2.0) / ppd,
    )
}

class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    val projection = Projection(this)
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).build()
        set(value) {
            field = value
            view.invalidate()
        }
    private val clickListeners = mutableListOf<OnMapClickListener>()

    /** Reads "asset://NAME" from the app's assets (a missing asset throws), then calls back at once. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        view.context.assets.open(builder.uri.removePrefix("asset://")).close()
        val s = Style(view)
        style = s
        callback.onStyleLoaded(s)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.next(cameraPosition, view.width, view.height)
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)
    /**
     * The duration is ignored and the camera jumps at once, whereas MapLibre animates over that
     * time.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** Features whose icon (half its image width times icon-size, else 24 px) covers the point, nearest first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> =
        style?.layers.orEmpty().filter { it.id in layerIds }.flatMap { l ->
            placed(l).mapNotNull { (f, p) ->
                val r = style!!.images[l.iconName(f)]?.let { it.width / 2f * l.iconSize } ?: 24f
                val d = hypot(p.x - point.x, p.y - point.y)
                if (d <= r) f to d else null
            }
        }.sortedBy { it.second }.map { it.first }

    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.any { it.onMapClick(latLng) }
    }

    internal fun draw(canvas: Canvas) {
        val s = style ?: return
        for (l in s.layers) if (l is SymbolLayer) for ((f, p) in placed(l)) {
            val bmp = s.images[l.iconName(f)] ?: continue
            val hw = bmp.width * l.iconSize / 2
            val hh = bmp.height * l.iconSize / 2
            canvas.drawBitmap(bmp, null, RectF(p.x - hw, p.y - hh, p.x + hw, p.y + hh), null)
        }
    }

    private fun placed(l: Layer) = (style?.sources?.get(l.sourceId) as? GeoJsonSource)?.features.orEmpty()
        .mapNotNull { f -> (f.geometry() as? Point)?.let { f to projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) } }
}
