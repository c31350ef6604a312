/*
 * Draws the band filter inside a lazy-list item: a search field bound to bandQuery, the selected
 * bands with a remove action each, and a card of suggestions. All three states are shared with the
 * caller. This code writes the query text and edits the selection, but never fills
 * bandSuggestions; it only clears it. Because invoke is a LazyItemScope extension, it has to be
 * called from within a lazy item's scope.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.mapahodu.data.BandDto

internal class MapScreenSelectedBandsItem(
    private val bandQuery: MutableState<String>,
    private val selectedBands: MutableState<List<BandDto>>,
    private val bandSuggestions: MutableState<List<BandDto>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("Kapela", style = MaterialTheme.typography.labelLarge)
        // Each keystroke overwrites bandQuery straight away, and the field is limited to one line.
        OutlinedTextField(
            value = bandQuery.value,
            onValueChange = { bandQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Hledat kapelu") },
            singleLine = true,
        )

        // The selected-bands block, including its label and spacer, is left out entirely when
        // nothing is selected.
        if (selectedBands.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("Vybrané:", style = MaterialTheme.typography.labelMedium)
            selectedBands.value.forEach { b ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(b.name)
                    Text(
                        "odebrat",
                        modifier = Modifier
                            .clickable { selectedBands.value = selectedBands.value - b }
                            .padding(6.dp),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        // The suggestion card shows only while suggestions exist, so clearing the list hides it.
        if (bandSuggestions.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // Picking a suggestion adds it to the selection and clears the search
                bandSuggestions.value.forEach { suggestion ->
                    Text(
                        suggestion.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The membership check keeps the selection free of duplicates. For
                                // example, picking an already-selected band leaves a one-item list
                                // at one item, but the search is still cleared.
                                if (suggestion !in selectedBands.value) {
                                    selectedBands.value = selectedBands.value + suggestion
                                }
                                // Clearing the query and suggestions after every pick empties the
                                // field and closes the card, whether or not the band was added.
                                bandQuery.value = ""
                                bandSuggestions.value = emptyList()
                            }
                            .padding(6.dp)
                    )
                }
            }
        }
    }
}
