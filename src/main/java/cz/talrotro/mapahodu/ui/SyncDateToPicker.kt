/*
 * Copies the to-picker's selection into dateTo. If that would put it before dateFrom, dateFrom is
 * cleared. With no selection, neither date changes.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal suspend fun syncDateToPicker(
    state: DatePickerState,
    dateFrom: MutableState<LocalDate?>,
    dateTo: MutableState<LocalDate?>,
) {
    state.selectedDateMillis?.let { ms ->
        dateTo.value = millisToLocalDate(ms)
        // isBefore is strict, so equal dates keep both. For example, to the 5th with from the 10th
        // clears from.
        if (dateFrom.value != null && dateTo.value != null && dateTo.value!!.isBefore(dateFrom.value!!)) {
            dateFrom.value = null
        }
    }
}
