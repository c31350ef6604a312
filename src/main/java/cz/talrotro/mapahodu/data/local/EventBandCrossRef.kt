/*
 * Links an event to a band; the composite key allows each band once per event.
 */
package cz.talrotro.mapahodu.data.local

import androidx.room.Entity

@Entity(tableName = "event_bands", primaryKeys = ["eventId", "bandId"])
data class EventBandCrossRef(
    val eventId: Long,
    val bandId: Int,
    val position: Int
)
