/*
 * Moshi-serialized event record: id, type, place, coordinates, date strings, nullable description
 * and link, and a list of BandDto.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventDto(
    val id: Long,
    val type: String,
    val place: String,
    val lat: Double,
    val lng: Double,
    val start_date: String,
    val end_date: String,
    val description: String?,
    val fb_link: String?,
    val bands: List<BandDto>,
)
