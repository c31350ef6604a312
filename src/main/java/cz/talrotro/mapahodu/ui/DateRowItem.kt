/*
 * Renders a date range filter inside a lazy list item: two buttons that ask for the start and end
 * date pickers, and a button that clears both dates. All four values are MutableState passed in by
 * the caller. The row only raises the picker visibility flags and reads or nulls the dates, and
 * any picker watching those flags picks up the change.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal class DateRowItem(
    private val showDateFromPicker: MutableState<Boolean>,
    private val dateFrom: MutableState<LocalDate?>,
    private val showDateToPicker: MutableState<Boolean>,
    private val dateTo: MutableState<LocalDate?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("Datum", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Equal weights split the row width evenly between the two buttons, and while a date
            // is null its button shows the Od or Do placeholder.
            OutlinedButton(
                onClick = { showDateFromPicker.value = true },
                modifier = Modifier.weight(1f)
            ) { Text(dateFrom.value?.toString() ?: "Od") }
            OutlinedButton(
                onClick = { showDateToPicker.value = true },
                modifier = Modifier.weight(1f)
            ) { Text(dateTo.value?.toString() ?: "Do") }
        }
        // Offer clearing only once at least one date is set
        if (dateFrom.value != null || dateTo.value != null) {
            TextButton(
                onClick = { dateFrom.value = null; dateTo.value = null },
                content = { Text("Vymazat datum") }
            )
        }
    }
}
