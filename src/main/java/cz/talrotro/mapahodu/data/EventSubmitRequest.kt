/*
 * Carries event fields without an id, with bands as plain name strings; fb_link, description and
 * band_names take defaults when left out.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventSubmitRequest(
    val type: String,
    val place: String,
    val lat: Double,
    val lng: Double,
    val start_date: String,
    val end_date: String,
    val fb_link: String? = null,
    val description: String? = null,
    val band_names: List<String> = emptyList(),
)
