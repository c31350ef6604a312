package cz.talrotro.mapahodu.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import cz.talrotro.mapahodu.data.BandDto
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

// Helpers of the add-event screen. They read and write the screen's state, handle band names,
// location permission, and the map markers.

private fun isOnline(ctx: Context): Boolean {
  val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  val net = cm.activeNetwork ?: return false
  val caps = cm.getNetworkCapabilities(net) ?: return false
  // A network can report INTERNET without VALIDATED, for example behind a captive portal, so only
  // a network that has passed validation counts as online.
  return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

// Trims the name and collapses runs of whitespace into single spaces.
private fun normalizeBandName(s: String): String = s.trim().replace(Regex("\\s+"), " ")

private fun addBand(
    selectedBands: MutableState<List<String>>,
    bandQuery: MutableState<String>,
    bandSuggestions: MutableState<List<BandDto>>,
    name: String,
) {
  // Normalized before the checks, so "  A   B " and "A B" count as the same band.
  val n = normalizeBandName(name)
  if (n.isBlank()) return
  // Duplicates are found ignoring case, and the first spelling added is kept. A blank or duplicate
  // name leaves the query and suggestions untouched.
  if (selectedBands.value.any { it.equals(n, ignoreCase = true) }) return

  selectedBands.value = selectedBands.value + n
  bandQuery.value = ""
  bandSuggestions.value = emptyList()
}

private fun removeBand(selectedBands: MutableState<List<String>>, name: String) {
  // Ignores case and drops every matching entry.
  selectedBands.value = selectedBands.value.filterNot { it.equals(name, ignoreCase = true) }
}

private fun hasLocationPermission(ctx: Context): Boolean {
  val fine =
      ContextCompat.checkSelfPermission(
          ctx,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
  val coarse =
      ContextCompat.checkSelfPermission(
          ctx,
          Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
  // Either permission is enough; coarse alone still allows centering.
  return fine || coarse
}

/**
 * Checked in this order, so a type containing both "ples" and "hody" gets m_ples; matching ignores
 * case.
 */
private fun iconForType(t: String): String =
    if (t.lowercase().contains("ples")) "m_ples"
    else if (t.lowercase().contains("hody")) "m_hody" else "m_jine"

private fun setSelectedOnMap(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
    type: MutableState<String>,
    p: LatLng,
) {
  val map = mapLibreMap.value ?: return
  // Until the style is ready, nothing is drawn and nothing is retried here.
  if (!isStyleReady.value) return
  val style = map.style ?: return
  val src = style.getSourceAs<GeoJsonSource>("add-selected-src") ?: return

  val f = Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude))
  f.addStringProperty("icon", iconForType(type.value))
  // Replaces the whole collection, so at most one selected marker is ever shown.
  src.setGeoJson(FeatureCollection.fromFeatures(listOf(f)))
}

private fun clearSelectedOnMap(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
) {
  val map = mapLibreMap.value ?: return
  if (!isStyleReady.value) return
  val style = map.style ?: return
  style.getSourceAs<GeoJsonSource>("add-selected-src")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
}

private fun setMyDot(
    mapLibreMap: MutableState<MapLibreMap?>,
    isStyleReady: MutableState<Boolean>,
    l: Location,
) {
  val map = mapLibreMap.value ?: return
  if (!isStyleReady.value) return
  val style = map.style ?: return
  val src = style.getSourceAs<GeoJsonSource>("add-me-src") ?: return

  val f = Feature.fromGeometry(Point.fromLngLat(l.longitude, l.latitude))
  src.setGeoJson(FeatureCollection.fromFeatures(listOf(f)))
}

private fun centerOnMyLocation(
    requestLocationPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
    mapLibreMap: MutableState<MapLibreMap?>,
    myLocation: MutableState<Location?>,
) {
  if (!hasLocationPermission(ctx)) {
    // Returns right after asking, so after granting the user must tap again to center.
    requestLocationPerms.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    Toast.makeText(ctx, "Povol oprávnění k poloze.", Toast.LENGTH_SHORT).show()
    return
  }
  val map = mapLibreMap.value ?: return
  val loc = myLocation.value ?: run {
    Toast.makeText(ctx, "Polohu se nepodařilo zjistit.", Toast.LENGTH_SHORT).show()
    return
  }

  map.animateCamera(
      CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 14.8), 650)
}
