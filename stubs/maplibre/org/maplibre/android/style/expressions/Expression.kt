// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.style.expressions

/** Only `get(key)`: the feature's string property `key`. */
class Expression private constructor(internal val key: String) {
    companion object {
        fun get(key: String) = Expression(key)
    }
}
