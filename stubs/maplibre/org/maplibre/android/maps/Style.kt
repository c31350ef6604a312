// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.view.View
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(private val view: View) {
    class Builder {
        internal var uri = ""
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    internal val sources = mutableMapOf<String, Source>()
    internal val layers = mutableListOf<Layer>()
    internal val images = mutableMapOf<String, Bitmap>()

    /**
     * A repeated source id silently replaces the earlier source here, whereas MapLibre throws
     * CannotAddSourceException.
     */
    fun addSource(source: Source) {
        source.view = view
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers += layer
        view.invalidate()
    }

    fun addImage(name: String, bitmap: Bitmap) {
        images[name] = bitmap
        view.invalidate()
    }

    fun getImage(name: String): Bitmap? = images[name]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
}
