/*
 * Turns a per-band content type function into a lookup by list index. An index outside the list
 * throws.
 */
package cz.talrotro.mapahodu.ui

import cz.talrotro.mapahodu.data.BandDto

class ItemContentTypeAt(
    private val contentType: ((BandDto) -> Any?),
    private val items: List<BandDto>
) : ((Int) -> Any?) {
    
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
