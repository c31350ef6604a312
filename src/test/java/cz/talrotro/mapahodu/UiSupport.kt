/*
 * Test helpers for running the app under Robolectric. startApi seeds an ApiStub with four events
 * dated relative to today. launchApp starts MainActivity and waits until the map shows events, and
 * closeApps closes every scenario that launchApp opened. The other helpers fake connectivity,
 * drain started intents, read the texts on screen, and reach the MapView to read source features
 * or tap a coordinate.
 */
package cz.talrotro.mapahodu

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import cz.talrotro.mapahodu.apistub.ApiStub
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// Events made for the run: one this weekend, two later, one last month; places, types and dates sort
// differently by each key.
val today: LocalDate = LocalDate.now()
/**
 * Uses the same nextOrSame Sunday as filterWindow, so event 1, from the Saturday before to this
 * Sunday, falls in the default weekend window.
 */
val sunday: LocalDate = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
/**
 * The first of last month. Event 4 ends on the second, which is before today, so only explicit
 * date bounds reach it.
 */
val lastMonth: LocalDate = today.minusMonths(1).withDayOfMonth(1)

fun startApi(): ApiStub {
    // A null fb is written as the JSON literal null, because a null interpolates as "null". bands
    // is pasted raw between the brackets, so "" gives an empty array.
    fun ev(id: Int, type: String, place: String, lat: Double, lng: Double, start: LocalDate, end: LocalDate, bands: String, fb: String?) =
        """{"id":$id,"type":"$type","place":"$place","lat":$lat,"lng":$lng,"start_date":"$start","end_date":"$end",
           "description":"Popis $place","fb_link":${fb?.let { "\"$it\"" }},"bands":[$bands]}"""
    val seed = File.createTempFile("seed", ".json")
    seed.writeText(
        """{"events":[${listOf(
            ev(1, "Jiné", "Ždánice", 49.07, 17.03, sunday.minusDays(1), sunday,
                """{"id":1,"name":"Sklepanka"},{"id":2,"name":"Hroznovka"}""", "https://fb.example/zdanice"),
            ev(2, "Ples", "Bzenec", 48.97, 17.27, today.plusDays(10), today.plusDays(30), """{"id":3,"name":"Vinohradníci"}""", null),
            ev(3, "Hody", "Kobylí", 48.93, 16.89, today.plusDays(20), today.plusDays(25), """{"id":2,"name":"Hroznovka"}""", null),
            ev(4, "Hody", "Lednice", 48.80, 16.80, lastMonth, lastMonth.plusDays(1), "", null),
        ).joinToString(",")}]}"""
    )
    return ApiStub(seed.path, "test-key")
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(rule: ComposeTestRule): MainActivity {
    lateinit var activity: MainActivity
    // onActivity runs its block before returning, so activity is set before the wait starts, and
    // each scenario is recorded for closeApps. runCatching treats a missing MapView, style or
    // source as not ready yet while waitUntil polls for up to 20 s.
    launched += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    // Loaded: this weekend's event (cached or from the API) is on the map.
    rule.waitUntil(20_000) { runCatching { activity.mapView().features("events-src").isNotEmpty() }.getOrDefault(false) }
    rule.waitForIdle()
    return activity
}

/** Closes what launchApp started, so that nothing of a test runs on into the next. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    // NET_CAPABILITY_INTERNET is added in both states, so online and offline differ only in the
    // VALIDATED flag.
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Applied to the current active network, replacing the capabilities the shadow reported for
    // it.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * nextStartedActivity removes each intent it returns and gives null once none are left, which ends
 * the sequence, so a second call sees only intents started since the first.
 */
fun startedIntents(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/**
 * The unmerged tree yields each Text node on its own. A node's Text property is a list, hence the
 * flatMap.
 */
fun shownTexts(rule: ComposeTestRule): List<String> =
    rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

/** The DatePicker's text for a day, e.g. "December 1, 2026" (within its longer description). */
fun pickerDay(date: LocalDate): String = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(date)

/**
 * Searches depth-first, checking the view itself before its children in order, and returns the
 * first MapView found.
 */
private fun View.findMapView(): MapView? =
    this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findMapView() }

/**
 * Throws if the window holds no MapView.
 */
fun MainActivity.mapView(): MapView = window.decorView.findMapView()!!

fun MapView.map(): MapLibreMap {
    var map: MapLibreMap? = null
    getMapAsync { map = it }
    // getMapAsync delivers its callback on the main looper, so idling the looper runs the callback
    // before map is read. The !! throws if it still has not come.
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/**
 * Throws while the style is not loaded or the source is absent, which launchApp's runCatching
 * relies on.
 */
fun MapView.features(sourceId: String): List<Feature> = map().style!!.getSourceAs<GeoJsonSource>(sourceId)!!.features

fun MapView.tap(lat: Double, lng: Double) {
    // The coordinate is projected to view pixels with the current camera. A down and an up at the
    // same spot, both at time 0, then make a tap with no movement.
    val p = map().projection.toScreenLocation(LatLng(lat, lng))
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
}
