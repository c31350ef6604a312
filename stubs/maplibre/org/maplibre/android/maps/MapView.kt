// Plain stand-in for MapLibre's Android SDK: its native renderer cannot run on the JVM.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // A tap (ACTION_UP) goes to the map's click listeners at the touched LatLng.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) map.click(PointF(event.x, event.y))
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFFEFEBE3.toInt())
        map.draw(canvas)
    }
}
