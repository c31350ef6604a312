// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.style.sources

import android.view.View
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String) {
    internal var view: View? = null
}

class GeoJsonSource(id: String) : Source(id) {
    internal var features: List<Feature> = emptyList()

    fun setGeoJson(collection: FeatureCollection) = show(collection.features().orEmpty())
    fun setGeoJson(feature: Feature) = show(listOf(feature))

    private fun show(list: List<Feature>) {
        features = list
        view?.postInvalidate()
    }
}
