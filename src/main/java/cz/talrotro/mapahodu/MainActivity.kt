/*
 * Hosts the app's Compose UI: AppRoot inside a MaterialTheme, shown only after MapLibre has been
 * set up with this activity as its context.
 */
package cz.talrotro.mapahodu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import cz.talrotro.mapahodu.ui.AppRoot
import org.maplibre.android.MapLibre

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before any MapView is created.
        MapLibre.getInstance(this)
        setContent { MaterialTheme { AppRoot() } }
    }
}
