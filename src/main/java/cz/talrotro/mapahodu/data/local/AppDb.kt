/*
 * Room database over the event, band and event_bands tables, with all access going through one
 * DAO.
 */
package cz.talrotro.mapahodu.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [EventEntity::class, BandEntity::class, EventBandCrossRef::class],
    version = 1
)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): Dao
}
