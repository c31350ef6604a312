/*
 * Exposes a band's name as the text shown for that band.
 */
package cz.talrotro.mapahodu.ui

import cz.talrotro.mapahodu.data.BandDto

internal object BandNameSelector : (BandDto) -> CharSequence {

    override fun invoke(it: BandDto): CharSequence = it.name
}
