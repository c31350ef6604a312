/*
 * Drives the add-event form of MainActivity under Robolectric against a fresh ApiStub for each
 * test, finding controls by their Czech texts. The tests cover a full submission read back from
 * the stub's waiting list, the validation and offline messages, the buttons that return to the
 * map, and the locate-me button after a simulated location fix. The form is reached through the
 * drawer menu, and map taps and features go through the helpers of the app's test package.
 */
package cz.talrotro.mapahodu.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import cz.talrotro.mapahodu.MainActivity
import cz.talrotro.mapahodu.apistub.ApiStub
import cz.talrotro.mapahodu.data.Repository
import cz.talrotro.mapahodu.closeApps
import cz.talrotro.mapahodu.features
import cz.talrotro.mapahodu.lastMonth
import cz.talrotro.mapahodu.launchApp
import cz.talrotro.mapahodu.map
import cz.talrotro.mapahodu.mapView
import cz.talrotro.mapahodu.pickerDay
import cz.talrotro.mapahodu.setOnline
import cz.talrotro.mapahodu.shownTexts
import cz.talrotro.mapahodu.startApi
import cz.talrotro.mapahodu.tap
import cz.talrotro.mapahodu.today
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AddEventTest {
    /**
     * An empty rule starts no activity; launchApp starts MainActivity inside each test.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var api: ApiStub
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts online, because one of them switches offline.
     */
    @Before fun start() { api = startApi(); setOnline(true) }
    @After fun stop() {
        closeApps()
        api.stop()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun openForm(): MainActivity = launchApp(rule).also { click("Menu"); click("Přidat event") }
    /**
     * Opens the date picker from its button, optionally pages back one month, taps the day cell
     * whose text contains pickerDay(day), and confirms with OK.
     */
    private fun pick(button: String, day: LocalDate, previousMonth: Boolean = false) {
        click(button)
        if (previousMonth) rule.onNodeWithContentDescription("Change to previous month").performClick()
        rule.onNodeWithText(pickerDay(day), substring = true).performClick()
        click("OK")
    }
    /**
     * Submits and waits up to 15 seconds for the message; if the message never shows, waitUntil
     * fails the test.
     */
    private fun assertError(text: String) {
        click("Odeslat")
        rule.waitUntil(15_000) { shownTexts(rule).contains(text) }
    }

    @Test
    fun submitSendsTheProposalAndReturnsToTheMap() {
        val activity = openForm()
        // Opens the type shown as Hody and picks Ples.
        click("Hody"); click("Ples")
        // The place is typed in lower case, yet the place read back at the end is expected as
        // Brno.
        type("Místo (vyhledej nebo zadej) *", "brno")
        activity.mapView().tap(49.2, 16.6)
        rule.waitForIdle()
        // The selected point is drawn with the icon of the chosen type.
        assertEquals(listOf("m_ples"), activity.mapView().features("add-selected-src").map { it.getStringProperty("icon") })
        // An end before the start moves the start back to it.
        val day = today.withDayOfMonth(27)
        pick("Vybrat OD", day.plusDays(1))
        pick("Vybrat DO", day)
        rule.onNodeWithText("Od: $day").assertExists()
        // Reopening a picker keeps its date (the tests run in central Europe, east of UTC).
        click("Od: $day"); click("OK"); click("Do: $day"); click("OK")
        rule.onNodeWithText("Od: $day").assertExists()
        rule.onNodeWithText("Do: $day").assertExists()
        type("Hledat kapelu (Enter pro přidání)", "hrozn")
        // Suggestions arrive asynchronously, so the test waits for the known band to appear.
        rule.waitUntil(15_000) { shownTexts(rule).contains("Hroznovka") }
        click("Hroznovka")
        type("Hledat kapelu (Enter pro přidání)", "Nová muzika")
        click("Přidat")
        type("Hledat kapelu (Enter pro přidání)", "Sklepanka")
        click("Přidat")
        // The second ✕ removes Nová muzika, as the band list read back at the end shows; the click
        // is sent as a semantics action rather than a touch.
        rule.onAllNodesWithText("✕")[1].performSemanticsAction(SemanticsActions.OnClick)
        type("Popis *", "Krojový ples.")
        // Krojový ples. has 13 characters, counting the space and the dot.
        rule.onNodeWithText("13 znaků").assertExists()
        click("Odeslat")
        // Filtry belongs to the map screen, so seeing it means the form has closed.
        rule.waitUntil(15_000) { shownTexts(rule).contains("Filtry") }
        assertEquals("Odesláno ke schválení.", ShadowToast.getTextOfLatestToast())
        // Exactly one proposal is waiting; it is read with test-key, the admin key that the stub
        // from startApi must accept.
        val sent = runBlocking { Repository.create(app).adminGetWaiting("test-key") }.single()
        // Both dates are the 27th, because the start was moved back to the end.
        assertEquals(listOf("Ples", "Brno", "$day", "$day", "Krojový ples."), listOf(sent.type, sent.place, sent.start_date, sent.end_date, sent.description))
        assertEquals(listOf("Hroznovka", "Sklepanka"), sent.bands.map { it.name })
    }

    @Test
    fun submitErrorsKeepTheFormAndButtonsReturnToTheMap() {
        val activity = openForm()
        // The checks come in order: first the place name, then the map point, then both dates.
        assertError("Zadej název obce.")
        type("Místo (vyhledej nebo zadej) *", "Lednice")
        assertError("Vyber místo v mapě.")
        activity.mapView().tap(48.8, 16.8)
        assertError("Vyber datum začátku i konce.")
        // The API holds this event already.
        pick("Vybrat OD", lastMonth, previousMonth = true)
        pick("Vybrat DO", lastMonth.plusDays(1), previousMonth = true)
        assertError("Tato událost už pravděpodobně existuje (duplicitní typ, obec a datum).")
        setOnline(false)
        assertError("Jsi offline. Přidání události je možné jen online.")
        // After the failed submit, the form still holds the typed place.
        rule.onNodeWithText("Lednice").assertExists()
        click("Zrušit")
        rule.onNodeWithText("Filtry").assertExists()
        // Reopening the form and pressing Hotovo also returns to the map.
        click("Menu"); click("Přidat event"); click("Hotovo")
        rule.onNodeWithText("Filtry").assertExists()
    }

    @Test
    fun locationFixShowsMeDotAndLocateMeCentresTheAddMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.19; longitude = 16.61; time = System.currentTimeMillis() }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val activity = launchApp(rule)
        locations.simulateLocation(fix)
        rule.waitForIdle()
        // The dot for the fix appears as one feature in me-src.
        assertEquals(1, activity.mapView().features("me-src").size)
        click("Menu"); click("Přidat event")
        // A fix is simulated again once the form is open, before the locate-me button is pressed.
        locations.simulateLocation(fix)
        click("⦿")
        val target = activity.mapView().map().cameraPosition.target!!
        // An exact comparison works here because newLatLngZoom in the map stub stores the given
        // LatLng unchanged.
        assertEquals(listOf(49.19, 16.61), listOf(target.latitude, target.longitude))
    }
}
