/*
 * Click action that removes one band from the shared selection.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.mapahodu.data.BandDto

private class RemoveBandAction(
    private val selectedBands: MutableState<List<BandDto>>,
    private val dto: BandDto
) : (() -> Unit) {
    
    override operator fun invoke() {
        // Matching is by id, so every entry with that id is removed.
        val updated = selectedBands.value.filterNot { it.id == dto.id }
        selectedBands.value = updated
    }
}
