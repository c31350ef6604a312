/*
 * Checks and sends a new-event form, and supplies date and map-marker helpers.
 * AddEventSubmitAction runs submit() on the main dispatcher with the form's MutableState holders.
 * submit() reads the field values from those holders and writes the error text and the
 * isSubmitting flag back into them, which AddEventSubmitLabel reads to show a spinner. The date
 * helpers turn picker millis into a LocalDate and format it in Czech. The two ensure functions
 * draw marker bitmaps and register them on a map Style under fixed names, skipping the work if the
 * names already exist.
 */
package cz.talrotro.mapahodu.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.EventSubmitRequest
import cz.talrotro.mapahodu.data.Repository
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

/**
 * Trims the text and uppercases only the first character with Czech locale rules, leaving the rest
 * as typed, so "  brno " becomes "Brno". Blank input returns an empty string, which the blank
 * check in submit() then rejects.
 */
private fun capitalizePlace(place: String): String {
  val p = place.trim()
  if (p.isEmpty()) return p
  return p.substring(0, 1).uppercase(Locale("cs", "CZ")) + p.substring(1)
}

/** Odešle návrh; duplicita = typ+obec+začátek+konec. */
private suspend fun submit(
  repository: Repository,
  context: Context,
  onDone: () -> Unit,
  submitError: MutableState<String?>,

  place: MutableState<String>,
  pickedLatLng: MutableState<LatLng?>,
  startDate: MutableState<LocalDate?>,
  endDate: MutableState<LocalDate?>,
  description: MutableState<String>,
  type: MutableState<String>,

  isSubmitting: MutableState<Boolean>,
  fbLink: MutableState<String>,
  selectedBands: MutableState<List<String>>
) {
  // Clears the old error first, so a run that passes leaves no stale message on screen.
  submitError.value = null
  if (!isOnline(context)) {
    submitError.value = "Jsi offline. Přidání události je možné jen online."
    return
  }
  // The checks run in order and stop at the first failure, so only one message shows at a time.
  // The capitalized place is the value that is both checked and sent.
  val p = capitalizePlace(place.value)
  val ll = pickedLatLng.value
  val s = startDate.value
  val e = endDate.value
  if (p.isBlank()) { submitError.value = "Zadej název obce."; return }
  if (ll == null) { submitError.value = "Vyber místo v mapě."; return }
  if (s == null || e == null) { submitError.value = "Vyber datum začátku i konce."; return }
  // Equal start and end dates pass as a one-day event; only a start strictly after the end is
  // rejected.
  if (s.isAfter(e)) { submitError.value = "Začátek nesmí být po konci."; return }

  // The limit is checked on the untrimmed text, though the trimmed text is what gets sent.
  if (description.value.length > 300) {
    submitError.value = "Popis může mít max. 300 znaků."
    return
  }

  // ISO_LOCAL_DATE gives year-month-day strings, and the same strings feed both the duplicate
  // check and the request.
  val fmt = DateTimeFormatter.ISO_LOCAL_DATE
  val startIso = s.format(fmt)
  val endIso = e.format(fmt)

  // Pre-check duplicity; if the check fails, the event is treated as not a duplicate.
  val isDup = runCatching { repository.checkDuplicate(type.value, p, startIso, endIso) }.getOrDefault(false)
  if (isDup) { submitError.value = "Tato událost už pravděpodobně existuje (duplicitní typ, obec a datum)."; return }

  // The flag is set only after every check passes, so the spinner shows just during the network
  // call. The finally block clears it on an ok result, an error result or a thrown exception.
  isSubmitting.value = true
  try {
    // Submit as a waiting event
    val req = EventSubmitRequest(type.value, p, ll.latitude, ll.longitude, startIso, endIso, fbLink.value.trim().ifBlank { null }, description.value.trim().ifBlank { null }, selectedBands.value)
    val res = repository.submitWaitingEvent(req)
    if (res.ok) {
      Toast.makeText(context, res.message ?: "Odesláno ke schválení.", Toast.LENGTH_LONG).show()
      // onDone runs only when the result is ok, after the Toast, which prefers the server's
      // message.
      onDone()
    } else {
      submitError.value = res.message ?: "Nepodařilo se odeslat."
    }
  } catch (t: Throwable) {
    // Any Throwable ends up here, and its message becomes the error text, with a fixed fallback
    // when it has none.
    submitError.value = t.message ?: "Chyba odeslání"
  } finally {
    isSubmitting.value = false
  }
}

/** Odeslat: starts submit() with the form's state in the screen's scope. */
internal class AddEventSubmitAction(
  private val scope: CoroutineScope,
  private val repo: Repository,
  private val ctx: Context,
  private val onDone: () -> Unit,
  private val submitError: MutableState<String?>,
  private val place: MutableState<String>,
  private val pickedLatLng: MutableState<LatLng?>,
  private val startDate: MutableState<LocalDate?>,
  private val endDate: MutableState<LocalDate?>,
  private val description: MutableState<String>,
  private val type: MutableState<String>,
  private val isSubmitting: MutableState<Boolean>,
  private val fbLink: MutableState<String>,
  private val selectedBands: MutableState<List<String>>,
) : () -> Unit {
  /**
   * Returns at once; the work runs in the given scope, so cancelling that scope stops it.
   */
  override fun invoke() {
    // On the main thread, where submit() makes its Toast.
    scope.launch(Dispatchers.Main) {
      submit(repo, ctx, onDone, submitError, place, pickedLatLng, startDate, endDate, description, type, isSubmitting, fbLink, selectedBands)
    }
  }
}

/**
 * Reading isSubmitting.value here makes the label recompose when submit() flips the flag.
 */
@Composable
internal fun AddEventSubmitLabel(isSubmitting: MutableState<Boolean>) {
  Box(contentAlignment = Alignment.Center) {
    if (isSubmitting.value) {
      CircularProgressIndicator(modifier = Modifier.height(18.dp))
    } else {
      Text("Odeslat")
    }
  }
}

/**
 * The month names are in the genitive case, and monthValue - 1 maps months 1..12 onto indexes
 * 0..11, so day 5 of month 3 reads "5. března" followed by the year.
 */
internal fun formatCzDate(d: LocalDate): String {
  val months = arrayOf("ledna","února","března","dubna","května","června","července","srpna","září","října","listopadu","prosince")
  return "${d.dayOfMonth}. ${months[d.monthValue - 1]} ${d.year}"
}

internal fun millisToLocalDate(ms: Long): LocalDate {
  // The DatePicker's millis are midnight UTC of the picked day, so they are read in UTC on every
  // device.
  return java.time.Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
}


internal fun ensureMarkerImages(style: org.maplibre.android.maps.Style) {
  // Only "m_hody" is tested, because this function adds all three images together.
  if (style.getImage("m_hody") != null) return
  // Marker: colored disc with a white dot in the middle.
  fun markerBitmap(color: Int): android.graphics.Bitmap {
    // On the 52 px bitmap, the disc of radius 15.5 centred at 26 leaves a transparent margin, and
    // the white dot of radius 5.8 is drawn over it.
    val size = 52
    val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    c.drawCircle(size/2f, size/2f, 15.5f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply{ this.color = color })
    c.drawCircle(size/2f, size/2f, 5.8f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply{ this.color = 0xFFFFFFFF.toInt() })
    return bmp
  }
  // All three names get the same shape in different colors; map layers look them up by these
  // names.
  style.addImage("m_ples", markerBitmap(Color(0xFFE53935).toArgb()))
  style.addImage("m_hody", markerBitmap(Color(0xFF1E88E5).toArgb()))
  style.addImage("m_jine", markerBitmap(Color(0xFF43A047).toArgb()))
}




internal fun ensureMyLocationImage(style: org.maplibre.android.maps.Style) {
  // The circles are drawn from largest to smallest on 64 px: a 25% alpha halo of radius 18, a
  // solid disc of radius 9, then a white centre of radius 3.8, each covering the one before.
  if (style.getImage("me_dot") != null) return
  val size = 64
  val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
  val c = android.graphics.Canvas(bmp)
  val halo = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color(0xFF1A73E8).copy(alpha = 0.25f).toArgb() }
  c.drawCircle(size/2f, size/2f, 18f, halo)
  val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color(0xFF1A73E8).toArgb() }
  c.drawCircle(size/2f, size/2f, 9f, fill)
  val inner = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
  c.drawCircle(size/2f, size/2f, 3.8f, inner)
  style.addImage("me_dot", bmp)
}
