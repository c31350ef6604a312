/*
 * Reply to submit and admin-action calls: a required ok flag, plus an optional message and id.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubmitResponse(
    val ok: Boolean,
    val message: String? = null,
    val id: Long? = null
)
