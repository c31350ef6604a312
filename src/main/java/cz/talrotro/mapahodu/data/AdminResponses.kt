/*
 * Admin review bodies: two replies that list events, with items left empty when absent, and a
 * request that acts on one event id.
 */
package cz.talrotro.mapahodu.data

data class AdminWaitingResponse(
    val ok: Boolean,
    val items: List<EventDto> = emptyList(),
)

data class AdminApprovedResponse(
    val ok: Boolean,
    val items: List<EventDto> = emptyList(),
)

/** action is "approve" or "reject". */
data class AdminActionRequest(
    val id: Long,
    val action: String,
)
