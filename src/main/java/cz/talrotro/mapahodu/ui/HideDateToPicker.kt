/*
 * Closes the date-to picker by clearing its shared visibility flag when invoked.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState

internal class HideDateToPicker(
    private val showDateToPicker: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showDateToPicker.value = false
    }
}
