// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.geometry

class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds internal constructor(internal val points: List<LatLng>) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(latLng: LatLng) = apply { points += latLng }
        fun build() = LatLngBounds(points.toList())
    }
}
