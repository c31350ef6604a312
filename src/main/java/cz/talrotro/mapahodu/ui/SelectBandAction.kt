/*
 * Click action that adds a band to the selection, then empties the query text and the suggestion
 * list.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.mapahodu.data.BandDto

private class SelectBandAction(
    private val band: BandDto,
    private val selectedBands: MutableState<List<BandDto>>,
    private val bandQuery: MutableState<String>,
    private val bandSuggestions: MutableState<List<BandDto>>
) : (() -> Unit) {
    
    override operator fun invoke() {
        // distinctBy keeps the first entry for each id, so selecting a band that is already chosen
        // leaves the list unchanged.
        val updated = (selectedBands.value + band).distinctBy { it.id }
        selectedBands.value = updated
        bandQuery.value = ""
        bandSuggestions.value = emptyList()
    }
}
