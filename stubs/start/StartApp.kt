// The app's start on this machine, where no device exists: Robolectric is the host. It starts the API
// replacement (stubs/api) from its seed file, launches MainActivity against it, waits until the events have
// loaded, shows all upcoming events and prints the texts of the map screen and of its list. Under NATIVE
// graphics (-Drobolectric.graphicsMode=NATIVE) it also saves the map screen as target/screen.png.
package cz.talrotro.mapahodu.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cz.talrotro.mapahodu.MainActivity
import cz.talrotro.mapahodu.apistub.ApiStub
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun startApi() { ApiStub() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun printTexts(title: String) {
        println("== $title")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }

    @Test
    fun start() {
        rule.waitUntil(20_000) { File(rule.activity.filesDir, "events_cache.json").exists() }
        rule.onNodeWithText("Filtry").performClick()
        rule.onNodeWithText("Vše nadcházející").performClick()
        rule.onNodeWithText("Použít").performClick()
        rule.waitForIdle()
        printTexts("Map screen")
        if (ShadowView.useRealGraphics()) {
            val bitmap = rule.runOnIdle {
                val view = rule.activity.window.decorView
                Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            }
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png")
        }
        rule.onNodeWithText("Seznam").performClick()
        printTexts("List")
    }
}
