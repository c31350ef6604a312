/*
 * Closes the date-from picker by clearing its shared visibility flag when invoked.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState

internal class HideDateFromPicker(
    private val showDateFromPicker: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showDateFromPicker.value = false
    }
}
