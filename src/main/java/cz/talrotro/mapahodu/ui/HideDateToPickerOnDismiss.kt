/*
 * Used as a dismiss callback, it hides the date-to picker by clearing its flag.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState

internal class HideDateToPickerOnDismiss(
    private val showDateToPicker: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showDateToPicker.value = false
    }
}
