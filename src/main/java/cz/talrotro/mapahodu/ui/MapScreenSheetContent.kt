/*
 * Lays out the bottom-sheet body for one event: a close label at the top right, then the event
 * details from EventSheet, then bottom spacing. The caller supplies the coroutine scope, the sheet
 * job holder, the sheet state and the selected-event state, and all four go only to
 * closeSheetAction, which builds the close label's click handler. The context and event feed
 * EventSheet and the calendar and open actions passed to it.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.EventDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.MapScreenSheetContent(
    context: Context,
    event: EventDto,
    scope: CoroutineScope,
    sheetJob: MutableState<Job?>,
    sheetState: SheetState,
    selected: MutableState<EventDto?>,
) {
    // The remembered scroll state is attached to the sheet body, so long details scroll inside the
    // height cap rather than overflowing.
    val scroll = rememberScrollState()

    // BoxWithConstraints supplies the maxHeight that the cap is computed from; for example, with
    // 800 dp available the body may grow to 680 dp.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The sheet body grows with its content, up to 85 % of the available height.
        val sheetBody = Modifier
            .fillMaxWidth()
            .heightIn(min = 320.dp, max = maxHeight * 0.85f)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp)

        Column(sheetBody) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    "Zavřít ✕",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .clickable(onClick = closeSheetAction(scope, sheetJob, sheetState, selected))
                        .padding(8.dp),
                )
            }

            EventSheet(
                context,
                event,
                true,
                emptyAction,
                addToCalendarAction(context, event),
                openEventAction(event, context),
            )

            // Leaves 24 dp below the details so the last content does not sit flush against the
            // sheet's bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
