/*
 * Closes the "from" date picker by setting its shared visibility flag to false.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState

internal class HideDateFromPickerAction(private val showDateFromPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDateFromPicker.value = false }
}
