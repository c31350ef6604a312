// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context): MapLibre = this
}
