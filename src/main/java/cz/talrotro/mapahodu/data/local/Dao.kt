/*
 * Holds every read, write and delete on the three tables. Inserts replace any row with the same
 * primary key, so reloading data overwrites it instead of failing. An event's bands are kept as
 * join rows and read back in their stored order.
 */
package cz.talrotro.mapahodu.data.local

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@androidx.room.Dao
interface Dao {

    /**
     * REPLACE removes the clashing row and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEvents(items: List<EventEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBands(items: List<BandEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEventBands(items: List<EventBandCrossRef>)

    @Query("SELECT * FROM event")
    suspend fun getAllEvents(): List<EventEntity>

    @Query("SELECT * FROM band")
    suspend fun getAllBands(): List<BandEntity>

    /**
     * Matches q anywhere in the name, sorted by name and capped at limit rows.
     */
    @Query("SELECT * FROM band WHERE name LIKE '%' || :q || '%' ORDER BY name LIMIT :limit")
    suspend fun searchBandsLocal(q: String, limit: Int = 20): List<BandEntity>

    /**
     * The join returns bands in the order of each join row's position.
     */
    @Query("""
        SELECT b.* FROM band b
        JOIN event_bands eb ON b.id = eb.bandId
        WHERE eb.eventId = :eventId
        ORDER BY eb.position
    """)
    suspend fun getBandsForEvent(eventId: Long): List<BandEntity>

    @Query("DELETE FROM event")
    suspend fun clearEvents()

    @Query("DELETE FROM band")
    suspend fun clearBands()

    @Query("DELETE FROM event_bands")
    suspend fun clearEventBands()

    @Query("DELETE FROM event_bands WHERE eventId = :eventId")
    suspend fun deleteEventBandsForEvent(eventId: Long)

    /**
     * Deleting first drops bands missing from refs, and the transaction keeps the delete and
     * insert together.
     */
    @Transaction
    suspend fun replaceEventBands(eventId: Long, refs: List<EventBandCrossRef>) {
        deleteEventBandsForEvent(eventId)
        upsertEventBands(refs)
    }
}
