/*
 * Copies the from-picker's selection into dateFrom. If that would put it after dateTo, dateTo is
 * cleared. With no selection, neither date changes.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal suspend fun syncDateFromPicker(
    state: DatePickerState,
    dateFrom: MutableState<LocalDate?>,
    dateTo: MutableState<LocalDate?>,
) {
    state.selectedDateMillis?.let { ms ->
        dateFrom.value = millisToLocalDate(ms)
        // isAfter is strict, so equal dates keep both. For example, from the 10th with to the 5th
        // clears to.
        if (dateTo.value != null && dateFrom.value != null && dateFrom.value!!.isAfter(dateTo.value!!)) {
            dateTo.value = null
        }
    }
}
