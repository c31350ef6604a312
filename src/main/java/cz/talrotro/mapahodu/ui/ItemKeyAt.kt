/*
 * Turns a per-band key function into a lookup by index over the given list.
 */
package cz.talrotro.mapahodu.ui

import cz.talrotro.mapahodu.data.BandDto

class ItemKeyAt(
    private val key: ((BandDto) -> Any),
    private val items: List<BandDto>
) : ((Int) -> Any) {
    
    override operator fun invoke(index: Int): Any = key(items[index])
}
