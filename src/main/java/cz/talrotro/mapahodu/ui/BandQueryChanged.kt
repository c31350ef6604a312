/*
 * Callback that stores each received string as the new band query value.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.MutableState

private class BandQueryChanged(
    private val bandQuery: MutableState<String>
) : ((String) -> Unit) {
    
    override operator fun invoke(it: String) {
        bandQuery.value = it
    }
}
