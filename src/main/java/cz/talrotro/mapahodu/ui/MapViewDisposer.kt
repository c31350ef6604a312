/*
 * Releases the map view when its Compose effect ends by calling pause, stop and destroy in that
 * order.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.DisposableEffectResult

import org.maplibre.android.maps.MapView

internal class MapViewDisposer(
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
