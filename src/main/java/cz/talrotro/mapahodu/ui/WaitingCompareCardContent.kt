/*
 * Renders, as a Compose column, a summary of one event followed by two rows of action buttons.
 * Approve and reject only pass the event id to the callbacks supplied by the caller, so the
 * decision logic lives outside this class. The navigation and Facebook buttons use the stored
 * Context. content() has to be called from a composable scope.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.EventDto

// Card body for one waiting event: summary, approve/reject and navigation/Facebook actions.
internal class WaitingCompareCardContent(
    private val ev: EventDto,
    private val onApprove: (Long) -> Unit,
    private val onReject: (Long) -> Unit,
    private val ctx: Context,
) {
    @Composable
    fun content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "${ev.type} • ${ev.place}",
                fontWeight = FontWeight.SemiBold
            )

            Text(
                text = "${formatCzIso(ev.start_date)} → ${formatCzIso(ev.end_date)}",
                style = MaterialTheme.typography.bodySmall
            )

            // Both buttons have weight 1f, so they split the row width equally after the 10dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onApprove(ev.id) },
                    modifier = Modifier.weight(1f)
                ) { Text("Schválit") }
                OutlinedButton(
                    onClick = { onReject(ev.id) },
                    modifier = Modifier.weight(1f)
                ) { Text("Odmítnout") }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The event's coordinates and place name go to openNavigation unchanged.
                OutlinedButton(
                    onClick = { openNavigation(ctx, ev.lat, ev.lng, ev.place) },
                    modifier = Modifier.weight(1f)
                ) { Text("Navigace") }
                // The Facebook button is left out when fb_link is null, empty or whitespace. The
                // navigation button is then the only weighted child, so it fills the whole row.
                if (!ev.fb_link.isNullOrBlank()) {
                    OutlinedButton(
                        onClick = { openUrl(ctx, ev.fb_link!!) },
                        modifier = Modifier.weight(1f)
                    ) { Text("Facebook") }
                }
            }
        }
    }
}
