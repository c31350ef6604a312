/*
 * Builds the app's top-level UI, a modal navigation drawer wrapped around whichever screen is
 * currently selected. One repository is created from the context and passed to both screens, so
 * they share it. The selected screen lives in remembered state. Drawer items and the add-event
 * screen's completion callback change it, and the when block then recomposes into the matching
 * screen. Opening and closing the drawer are suspend calls, so they run in a coroutine scope tied
 * to this composable.
 */
package cz.talrotro.mapahodu.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.Repository
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    // Without remember, Repository.create would run on every recomposition instead of only on the
    // first composition.
    val repo = remember { Repository.create(ctx) }
    // Coroutines launched here are cancelled when AppRoot leaves the composition.
    val scope = rememberCoroutineScope()
    var screen by remember { mutableStateOf(Screen.MAP) }
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Reading isOpen makes this composable recompose when the drawer opens or closes. While it is
    // closed, gestures are off, so the screens open it through their onOpenDrawer callbacks.
    val isOpen = drawerState.isOpen

    ModalNavigationDrawer(
        drawerState = drawerState,
        // Swipe gestures are only enabled while the drawer is open
        gesturesEnabled = isOpen,
        drawerContent = {
            ModalDrawerSheet {
                Text(
                    "Mapa Hodů",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(16.dp)
                )
                NavigationDrawerItem(
                    label = { Text("Mapa") },
                    selected = screen == Screen.MAP,
                    onClick = { screen = Screen.MAP; scope.launch { drawerState.close() } }
                )
                NavigationDrawerItem(
                    label = { Text("Přidat event") },
                    selected = screen == Screen.ADD_EVENT,
                    onClick = { screen = Screen.ADD_EVENT; scope.launch { drawerState.close() } }
                )
                // The weighted spacer takes the remaining height of the sheet's column, pushing
                // the divider and credit row to the bottom.
                Spacer(Modifier.weight(1f))
                Divider()
                Row(Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Center) {
                    Text("Vytvořil ")
                    Text(
                        "Example Dev",
                        modifier = Modifier.clickable {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://exampledev.example")).apply {
                                // Starting an activity from a context that is not an Activity
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        },
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    ) {
        // Assigning screen anywhere above re-runs this when block with the new value.
        when (screen) {
            Screen.MAP -> MapScreen(repo = repo, onOpenDrawer = { scope.launch { drawerState.open() } })
            Screen.ADD_EVENT -> AddEventScreen(
                repo = repo,
                onOpenDrawer = { scope.launch { drawerState.open() } },
                onDone = { screen = Screen.MAP }
            )
            // The admin screen is not shown; fall back to the map
            Screen.ADMIN -> screen = Screen.MAP
        }
    }
}
