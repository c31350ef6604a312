// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.log2

class CameraPosition internal constructor(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** Maps the current camera and the view's width and height to the new camera. */
class CameraUpdate internal constructor(internal val next: (CameraPosition, Int, Int) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom) }

    fun zoomTo(zoom: Double) = CameraUpdate { c, _, _ -> CameraPosition(c.target, zoom) }

    // Centre of the bounds; the largest zoom at which both spans fit (pixels per degree = 256 * 2^zoom / 360).
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { _, w, h ->
        val lats = bounds.points.map { it.latitude }
        val lngs = bounds.points.map { it.longitude }
        fun fit(px: Int, span: Double) = log2((px - 2 * padding) * 360.0 / 256 / span)
        CameraPosition(
            LatLng((lats.min() + lats.max()) / 2, (lngs.min() + lngs.max()) / 2),
            minOf(fit(w, lngs.max() - lngs.min()), fit(h, lats.max() - lats.min()), 25.5),
        )
    }
}
