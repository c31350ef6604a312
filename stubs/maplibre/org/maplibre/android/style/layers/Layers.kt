// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, internal val sourceId: String) {
    internal val props = mutableMapOf<String, Any?>()
    internal fun put(properties: Array<out PropertyValue<*>>) = properties.forEach { props[it.name] = it.value }
    internal val iconSize get() = props["icon-size"] as Float? ?: 1f
    /**
     * An icon-image Expression is only looked up as the feature's string property under its key,
     * whereas MapLibre evaluates full expressions in its native renderer.
     */
    internal fun iconName(f: Feature) = when (val v = props["icon-image"]) {
        is Expression -> f.getStringProperty(v.key)
        else -> v as String?
    }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { put(properties) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { put(properties) }
}

object PropertyFactory {
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    fun iconImage(value: String) = PropertyValue("icon-image", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    fun iconSize(value: Float) = PropertyValue("icon-size", value)
    fun circleColor(value: Int) = PropertyValue("circle-color", value)
    fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
    fun circleBlur(value: Float) = PropertyValue("circle-blur", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun circleTranslate(value: Array<Float>) = PropertyValue("circle-translate", value)
}
