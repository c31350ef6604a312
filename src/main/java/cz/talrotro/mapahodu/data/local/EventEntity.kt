/*
 * Room row for one event, keyed by a Long id, with coordinates and dates held as strings.
 */
package cz.talrotro.mapahodu.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "event")
data class EventEntity(
    @PrimaryKey val id: Long,
    val type: String,
    val place: String,
    val lat: Double,
    val lng: Double,
    val startDate: String,
    val endDate: String,
    val description: String?,
    val fbLink: String?
)
