/*
 * UI tests of the main map screen under Robolectric, each against a fresh ApiStub from startApi
 * and its seed events. They cover the drawer and its credit link, event markers in the events-src
 * source and the camera fit, the filter dialog together with the event list, list sorting, the
 * sheet a marker opens and the intents it starts, and keeping cached events when the API is down.
 * Screens are driven by their Czech texts; listed reduces the shown texts to the four seed places,
 * in screen order.
 */
package cz.talrotro.mapahodu.ui

import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.talrotro.mapahodu.apistub.ApiStub
import cz.talrotro.mapahodu.closeApps
import cz.talrotro.mapahodu.features
import cz.talrotro.mapahodu.lastMonth
import cz.talrotro.mapahodu.launchApp
import cz.talrotro.mapahodu.map
import cz.talrotro.mapahodu.mapView
import cz.talrotro.mapahodu.pickerDay
import cz.talrotro.mapahodu.shownTexts
import cz.talrotro.mapahodu.startApi
import cz.talrotro.mapahodu.startedIntents
import cz.talrotro.mapahodu.sunday
import cz.talrotro.mapahodu.tap
import cz.talrotro.mapahodu.data.Repository
import java.io.File
import kotlinx.coroutines.runBlocking
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Point
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MapScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var api: ApiStub
    private val places = listOf("Ždánice", "Bzenec", "Kobylí", "Lednice")

    @Before fun start() { api = startApi() }
    @After fun stop() {
        closeApps()
        api.stop()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun listed() = shownTexts(rule).filter { it in places }
    /**
     * Switches the quick mode to all upcoming events and applies the filter.
     */
    private fun allUpcoming() { click("Filtry"); click("Vše nadcházející"); click("Použít") }

    @Test
    fun startOpensMapWithDrawerAndCredit() {
        launchApp(rule)
        // The permission request at launch appears as a started intent with the
        // request-permissions action.
        assertTrue(startedIntents().any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
        click("Menu")
        rule.onNodeWithText("Mapa").assertIsDisplayed()
        rule.onNodeWithText("Přidat event").assertIsDisplayed()
        click("Example Dev")
        assertEquals("https://exampledev.example", startedIntents().single { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun markersShowTheFilteredEventsWithTheirIcons() {
        val view = launchApp(rule).mapView()
        // The default filter shows one event, Ždánice, of type Jiné.
        assertEquals(listOf("m_jine"), view.features("events-src").map { it.getStringProperty("icon") })
        allUpcoming()
        rule.waitForIdle()
        assertEquals(listOf("m_jine", "m_ples", "m_hody"), view.features("events-src").map { it.getStringProperty("icon") })
        // The camera is fitted to them: each marker lies inside the view.
        for (f in view.features("events-src")) {
            val point = f.geometry() as Point
            // The stub map's projection is linear, and a point on the view's edge still counts as
            // inside.
            val p = view.map().projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
            assertTrue(p.x in 0f..view.width.toFloat() && p.y in 0f..view.height.toFloat())
        }
    }

    @Test
    fun eachFilterChangesMarkersAndListAndResetRestores() {
        val activity = launchApp(rule)
        // Apply reloads: the cache file is written anew (it is briefly missing while it is replaced).
        val cache = File(activity.filesDir, "events_cache.json")
        // Holds the file's text, which is compared below to detect when the file has been
        // rewritten.
        val savedAt = cache.readText()
        allUpcoming()
        // runCatching treats a missing file as not yet rewritten.
        rule.waitUntil(15_000) { runCatching { cache.readText() != savedAt }.getOrDefault(false) }
        click("Seznam")
        assertEquals(listOf("Ždánice", "Bzenec", "Kobylí"), listed())
        // Switching Plesy off removes Bzenec.
        click("Filtry"); click("Plesy"); click("Použít")
        assertEquals(listOf("Ždánice", "Kobylí"), listed())
        click("Filtry")
        rule.onNodeWithText("Hledat kapelu").performTextInput("sklep")
        rule.waitUntil(15_000) { shownTexts(rule).contains("Sklepanka") }
        // Only Ždánice has Sklepanka among its bands, and the map shows the same single event.
        click("Sklepanka"); click("Použít")
        assertEquals(listOf("Ždánice"), listed())
        assertEquals(1, activity.mapView().features("events-src").size)
        // Removes the band, switches Plesy back on, then sets only the end date, to the day after
        // lastMonth, one month back in the picker.
        click("Filtry"); click("odebrat"); click("Plesy")
        click("Do")
        rule.onNodeWithContentDescription("Change to previous month").performClick()
        rule.onNodeWithText(pickerDay(lastMonth.plusDays(1)), substring = true).performClick()
        click("OK")
        // Reopening the picker keeps the date, shown on its button and as Lednice's end in the list.
        val to = "${lastMonth.plusDays(1)}"
        rule.onAllNodesWithText(to).onLast().performClick(); click("OK")
        rule.onAllNodesWithText(to).assertCountEquals(2)
        click("Použít")
        // With only an end date set, the window is open towards the past, and only Lednice starts
        // by that date.
        assertEquals(listOf("Lednice"), listed())
        // Reset restores the defaults; apply reloads without the dates.
        click("Filtry"); click("Obnovit výchozí"); click("Použít")
        // Waits for the reload; the default filter again shows only Ždánice.
        rule.waitUntil(15_000) { listed() == listOf("Ždánice") }
    }

    @Test
    fun listSortsByEachKey() {
        launchApp(rule)
        allUpcoming()
        click("Seznam")
        assertEquals(listOf("Ždánice", "Bzenec", "Kobylí"), listed())
        click("Typ")
        assertEquals(listOf("Kobylí", "Ždánice", "Bzenec"), listed())
        click("Místo")
        assertEquals(listOf("Bzenec", "Kobylí", "Ždánice"), listed())
        click("Konec")
        assertEquals(listOf("Ždánice", "Kobylí", "Bzenec"), listed())
        // Tapping a row opens that event's sheet.
        click("Bzenec")
        rule.onNodeWithText("Zavřít ✕").assertIsDisplayed()
        // Bzenec has no Facebook link, so its sheet offers none.
        rule.onNodeWithText("Navigace").assertIsDisplayed()
        rule.onNodeWithText("Facebook").assertDoesNotExist()
    }

    @Test
    fun markerTapOpensSheetWithItsActions() {
        val map = launchApp(rule).mapView()
        startedIntents()
        // The tap lands on Ždánice's marker at 49.07, 17.03.
        map.tap(49.07, 17.03)
        rule.waitForIdle()
        val texts = shownTexts(rule)
        assertTrue(texts.containsAll(listOf("Ždánice", "Hrají: Sklepanka, Hroznovka", "Popis Ždánice")))
        // The date line starts with the Saturday before sunday, written in Czech form.
        assertTrue(texts.any { it.startsWith(formatCzIso(sunday.minusDays(1).toString()) + " – ") })
        click("Navigace"); click("Do kalendáře"); click("Facebook")
        // The last started comes first.
        val (fb, calendar, nav) = startedIntents()
        assertTrue(nav.dataString!!.startsWith("geo:49.07,17.03?q="))
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.data)
        assertEquals("Jiné – Ždánice", calendar.getStringExtra(CalendarContract.Events.TITLE))
        // The begin time is midnight UTC of the start day, in milliseconds.
        assertEquals(sunday.minusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("https://fb.example/zdanice", fb.dataString)
        click("Zavřít ✕")
        rule.waitForIdle()
        rule.onNodeWithText("Zavřít ✕").assertDoesNotExist()
    }

    @Test
    fun failedRefreshKeepsCachedEventsAndToastsOnce() {
        // One refresh while the stub is up fills the cache; the stub then stops, so refreshes
        // after launch fail.
        runBlocking { Repository.create(RuntimeEnvironment.getApplication()).refreshAll() }
        api.stop()
        val map = launchApp(rule).mapView()
        rule.waitUntil(15_000) { ShadowToast.shownToastCount() == 1 }
        // The cached default event is still shown.
        assertEquals(1, map.features("events-src").size)
        click("Obnovit")
        rule.waitForIdle()
        // The second failed refresh, triggered by Obnovit, shows no further toast.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(1, map.features("events-src").size)
    }
}
