/*
 * A band as the API sends it: a numeric id and a name.
 */
package cz.talrotro.mapahodu.data

data class BandDto(
    val id: Int,
    val name: String,
)
