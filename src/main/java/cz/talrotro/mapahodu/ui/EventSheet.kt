package cz.talrotro.mapahodu.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.EventDto
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Does nothing; for an action slot that the caller leaves empty. */
internal val emptyAction: () -> Unit = {}

/** Selects the event and shows the sheet; a sheet job still running (a hide) is cancelled first. */
internal fun openSheet(
    scope: CoroutineScope,
    sheetJob: MutableState<Job?>,
    sheetState: SheetState,
    selected: MutableState<EventDto?>,
    ev: EventDto,
) {
    sheetJob.value?.cancel()
    selected.value = ev
    sheetJob.value = scope.launch { sheetState.show() }
}

/** Hides the sheet, then clears the selection. */
internal fun closeSheetAction(
    scope: CoroutineScope,
    sheetJob: MutableState<Job?>,
    sheetState: SheetState,
    selected: MutableState<EventDto?>,
): () -> Unit = {
    sheetJob.value?.cancel()
    sheetJob.value = scope.launch {
        sheetState.hide()
        selected.value = null
    }
}

/** An ISO date (yyyy-MM-dd) as Czech text, e.g. "3. května 2026"; the raw text when it does not parse. */
internal fun formatCzIso(iso: String): String =
    runCatching { formatCzDate(LocalDate.parse(iso)) }.getOrDefault(iso)

private fun startView(ctx: Context, intent: Intent) {
    // The context may not be an Activity.
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

internal fun openNavigation(ctx: Context, lat: Double, lng: Double, place: String) =
    startView(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(place)})")))

internal fun openUrl(ctx: Context, url: String) = startView(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

internal fun openEventAction(ev: EventDto, ctx: Context): () -> Unit = { ev.fb_link?.let { openUrl(ctx, it) } }

/** An all-day calendar entry from the start day to the end day, both included. */
internal fun addToCalendarAction(ctx: Context, ev: EventDto): () -> Unit = {
    fun utcMillis(iso: String, plusDays: Long) =
        LocalDate.parse(iso).plusDays(plusDays).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    startView(
        ctx,
        Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, "${ev.type} – ${ev.place}")
            .putExtra(CalendarContract.Events.EVENT_LOCATION, ev.place)
            .putExtra(CalendarContract.Events.DESCRIPTION, ev.description)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, utcMillis(ev.start_date, 0))
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, utcMillis(ev.end_date, 1))
    )
}

/** The event's details; with showActions, Navigace (then onNavigate), the calendar and its Facebook link. */
@Composable
internal fun EventSheet(
    ctx: Context,
    ev: EventDto,
    showActions: Boolean,
    onNavigate: () -> Unit,
    onAddToCalendar: () -> Unit,
    onOpenEvent: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(ev.type, style = MaterialTheme.typography.labelLarge)
        Text(ev.place, style = MaterialTheme.typography.titleLarge)
        Text("${formatCzIso(ev.start_date)} – ${formatCzIso(ev.end_date)}")
        if (ev.bands.isNotEmpty()) Text("Hrají: " + ev.bands.joinToString(", ", transform = BandNameSelector))
        ev.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (showActions) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { openNavigation(ctx, ev.lat, ev.lng, ev.place); onNavigate() }) { Text("Navigace") }
                OutlinedButton(onClick = onAddToCalendar) { Text("Do kalendáře") }
                if (!ev.fb_link.isNullOrBlank()) OutlinedButton(onClick = onOpenEvent) { Text("Facebook") }
            }
        }
    }
}
