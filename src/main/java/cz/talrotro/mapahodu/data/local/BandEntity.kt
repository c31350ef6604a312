/*
 * Room row for a band, keyed by an integer id.
 */
package cz.talrotro.mapahodu.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "band")
data class BandEntity(
    @PrimaryKey val id: Int,
    val name: String
)
