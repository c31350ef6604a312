/*
 * Draws the bottom action row of the add-event form: a cancel button that calls onDone and a
 * submit button. The form's fields arrive as MutableState holders shared with the caller. The
 * submit click handler is an AddEventSubmitAction built from those holders together with the
 * scope, repository and context. Reading isSubmitting.value while composing makes the row
 * recompose when that flag changes.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.Repository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class AddEventButtons(
    private val onDone: () -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val ctx: Context,
    private val submitError: MutableState<String?>,
    private val place: MutableState<String>,
    private val pickedLatLng: MutableState<LatLng?>,
    private val startDate: MutableState<LocalDate?>,
    private val endDate: MutableState<LocalDate?>,
    private val description: MutableState<String>,
    private val type: MutableState<String>,
    private val fbLink: MutableState<String>,
    private val selectedBands: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        // navigationBarsPadding and imePadding come before the fixed padding, so the row is lifted
        // above the system navigation bar and the on-screen keyboard.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight(1f), so they split the row width equally.
            OutlinedButton(
                onClick = onDone,
                modifier = Modifier.weight(1f),
                content = { Text("Zrušit") }
            )
            // The action receives the state holders rather than their current values. The button
            // is disabled while isSubmitting is true, which blocks a second submit.
            Button(
                onClick = AddEventSubmitAction(scope, repo, ctx, onDone, submitError, place, pickedLatLng, startDate, endDate, description, type, isSubmitting, fbLink, selectedBands),
                modifier = Modifier.weight(1f),
                enabled = !isSubmitting.value,
                content = @Composable {
                    // The label gets the same isSubmitting holder that controls enabled.
                    AddEventSubmitLabel(isSubmitting)
                }
            )
        }
    }

}
