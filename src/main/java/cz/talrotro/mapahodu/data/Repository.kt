/*
 * Keeps the backend's event list usable offline by storing each fetched list both in a Room
 * database and in a JSON file in the app's files directory. refreshAll fetches from the API,
 * upserts events and bands, writes each event's band links with their order, saves the JSON file
 * and clears the in-memory band list. getCachedEvents reads the JSON file first and rebuilds
 * events from Room only when the file is missing, empty or unreadable. Band search matches names
 * ignoring case and diacritics against a band list kept in memory for ten minutes. The admin and
 * duplicate calls go to the API and turn responses that are not ok into false or an empty list.
 */
package cz.talrotro.mapahodu.data

import android.content.Context
import androidx.room.Room
import cz.talrotro.mapahodu.data.local.AppDb
import cz.talrotro.mapahodu.data.local.BandEntity
import cz.talrotro.mapahodu.data.local.EventBandCrossRef
import cz.talrotro.mapahodu.data.local.EventEntity
import java.io.File
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repository(
    private val appCtx: Context,
    private val api: MapaHoduApi,
    private val db: AppDb
) {
    companion object {
        /**
         * Passes the application context rather than the caller's context, so the repository does
         * not hold a reference to an activity; the Room database file is named "mapa_hodu.db".
         */
        fun create(ctx: Context): Repository {
            val api = ApiFactory.create()
            val db = Room.databaseBuilder(ctx, AppDb::class.java, "mapa_hodu.db").build()
            return Repository(ctx.applicationContext, api, db)
        }
    }

    // =========================================================
    //  Cache souboru eventů (JSON) – i pro offline start
    // =========================================================
    private val cacheFileName = "events_cache.json"

    private fun cacheFile(): File = File(appCtx.filesDir, cacheFileName)

    /**
     * Any exception while reading or parsing the file becomes null and leads to the Room fallback;
     * if Room also fails, the result is an empty list rather than an error.
     */
    suspend fun getCachedEvents(): List<EventDto> = withContext(Dispatchers.IO) {
        // 1) preferuj soubor v filesDir (rychlý, i po restartu v režimu letadlo)
        val fromJson = runCatching {
            val f = cacheFile()
            if (f.exists()) {
                val json = f.readText(Charsets.UTF_8)
                parseCacheJson(json)
            } else {
                emptyList()
            }
        }.getOrNull()
        // A file that parses to zero events is treated like a missing file, so Room still gets a
        // chance to supply data.
        if (!fromJson.isNullOrEmpty()) return@withContext fromJson

        // 2) fallback: složit z Room (kdyby soubor neexistoval, byl prázdný nebo chybný)
        return@withContext runCatching { loadFromRoom() }.getOrNull() ?: emptyList()
    }

    /**
     * Stáhne eventy z backendu, uloží je do Room + do cache souboru a vrátí je callerovi.
     * Pokud síť spadne, repo to propíše výše a callera o tom nechá vědět chybou.
     */
    suspend fun refreshAll(
        from: String? = null,
        to: String? = null,
        typesCsv: String? = null,
        mode: String? = null
    ): List<EventDto> {
        // A network or HTTP error thrown here leaves the method before anything is written, so
        // Room and the JSON file keep their previous contents.
        val remote = api.events(from, to, typesCsv, mode)

        withContext(Dispatchers.IO) {
            // Mapování do Room entit
            val events = remote.map { e: EventDto ->
                EventEntity(
                    id = e.id,
                    type = e.type,
                    place = e.place,
                    lat = e.lat,
                    lng = e.lng,
                    startDate = e.start_date,
                    endDate = e.end_date,
                    description = e.description,
                    fbLink = e.fb_link
                )
            }

            // The same band can appear in several events; distinctBy keeps the first occurrence of
            // each id, so if two events give different names for one id, the earlier event's name
            // is stored.
            val allBands = remote.flatMap { ev ->
                ev.bands.map { b: BandDto -> BandEntity(id = b.id, name = b.name) }
            }.distinctBy { it.id }

            // Events and bands are stored before the link rows below, so every link written refers
            // to rows already saved in this refresh.
            db.dao().upsertEvents(events)
            db.dao().upsertBands(allBands)

            // M:N vazby
            for (ev in remote) {
                // position stores each band's position in the event's list, so its order survives in
                // Room.
                val refs = ev.bands.mapIndexed { idx, b ->
                    EventBandCrossRef(eventId = ev.id, bandId = b.id, position = idx)
                }
                // Called once per event with that event's complete band list, including an empty
                // list for an event without bands.
                db.dao().replaceEventBands(ev.id, refs)
            }

            // Uložit i do JSON souboru pro offline start
            runCatching { saveCacheEvents(remote) }

            // Invalidace cache kapel
            bandsCache = null
            // Clearing the list and resetting its timestamp makes the next searchBandsLocal reload
            // from Room, which now includes the bands from this refresh.
            bandsCacheAt = 0L
        }

        // Returns the list exactly as the API sent it, not a copy read back from Room.
        return remote
    }

    // =========================================================
    //  Cache kapel v paměti (s TTL)
    // =========================================================
    private val bandsCacheTtlMs = 10 * 60 * 1000L
    @Volatile private var bandsCache: List<BandDto>? = null
    /**
     * A null bandsCache means not loaded; bandsCacheAt is the time it was loaded, used to compare
     * its age against the 600000 ms TTL.
     */
    @Volatile private var bandsCacheAt: Long = 0L

    /**
     * NFD splits accented letters into a base letter plus combining marks (category Mn), which the
     * regex removes; for example " Kabát" becomes "kabat".
     */
    private fun norm(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        val noDia = n.replace("\\p{Mn}+".toRegex(), "")
        return noDia.lowercase().trim()
    }

    /**
     * Reads Room directly each time and neither uses nor refills the in-memory band list.
     */
    suspend fun getBandsLocalAll(): List<BandDto> = withContext(Dispatchers.IO) {
        db.dao().getAllBands().map { BandDto(it.id, it.name) }
    }

    suspend fun searchBandsLocal(
        q: String,
        limit: Int = 20,
        excludeNames: List<String> = emptyList()
    ): List<BandDto> = withContext(Dispatchers.IO) {
        val qq = q.trim()
        // A blank or whitespace-only query returns nothing without loading or refreshing the band
        // list.
        if (qq.isEmpty()) return@withContext emptyList()

        val now = System.currentTimeMillis()
        // The cached list is reused while younger than ten minutes: loaded at time 0, a search at
        // 9 minutes reuses it and one at 10 minutes reloads from Room and restamps the time.
        val list = bandsCache?.takeIf { now - bandsCacheAt < bandsCacheTtlMs }
            ?: db.dao().getAllBands().map { BandDto(it.id, it.name) }.also {
                bandsCache = it
                bandsCacheAt = now
            }

        val qn = norm(qq)
        // Names are compared after normalisation, so "Kabát" in excludeNames excludes a band
        // stored as "KABAT"; inclusion is a substring match, exclusion an exact match, and limit
        // applies only after both filters.
        val excludeSet = excludeNames.map { norm(it) }.toSet()

        list.asSequence()
            .filter { norm(it.name).contains(qn) }
            .filterNot { excludeSet.contains(norm(it.name)) }
            .take(limit)
            .toList()
    }

    /** alias – starší volání */
    suspend fun searchBands(q: String): List<BandDto> = searchBandsLocal(q)

    // =========================================================
    //  Interní helpery pro cache souboru
    // =========================================================
    private fun saveCacheEvents(events: List<EventDto>) {
        // The file holds an object with savedAt (epoch ms) and an events array, read back by
        // parseCacheJson and getCacheSavedAtMillis.
        val root = JSONObject().apply {
            put("savedAt", System.currentTimeMillis())
            val arr = JSONArray()
            for (e in events) arr.put(eventToJson(e))
            put("events", arr)
        }
        val text = root.toString()
        val f = cacheFile()
        // The full text goes to a sibling ".tmp" file first and is then renamed over the cache
        // file; if the rename fails, the text is written to the cache file directly and the
        // temporary file is removed.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (f.exists()) f.delete()
        if (!tmp.renameTo(f)) {
            // fallback: zapsat přímo
            f.writeText(text, Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun parseCacheJson(text: String): List<EventDto> {
        // Throws on text that is not a JSON object, which getCachedEvents catches; a missing
        // events array gives an empty list and non-object entries are skipped.
        val root = JSONObject(text)
        val arr = root.optJSONArray("events") ?: JSONArray()
        val out = ArrayList<EventDto>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(eventFromJson(o))
        }
        return out
    }

    private fun eventToJson(e: EventDto): JSONObject = JSONObject().apply {
        put("id", e.id)
        put("type", e.type)
        put("place", e.place)
        put("lat", e.lat)
        put("lng", e.lng)
        put("start_date", e.start_date)
        put("end_date", e.end_date)
        // Absent description and fb_link are stored as JSON null so eventFromJson can map them
        // back to Kotlin null.
        put("description", e.description ?: JSONObject.NULL)
        put("fb_link", e.fb_link ?: JSONObject.NULL)
        val bands = JSONArray()
        for (b in e.bands) {
            bands.put(JSONObject().apply {
                put("id", b.id)
                put("name", b.name)
            })
        }
        put("bands", bands)
    }

    /**
     * Missing fields take defaults: an entry {"id":5} yields id 5, empty type, place and dates,
     * coordinates 0.0, null description and link, and no bands.
     */
    private fun eventFromJson(o: JSONObject): EventDto {
        val id = o.optLong("id")
        val type = o.optString("type", "")
        val place = o.optString("place", "")
        val lat = o.optDouble("lat", 0.0)
        val lng = o.optDouble("lng", 0.0)
        val start = o.optString("start_date", "")
        val end = o.optString("end_date", "")
        // Checking opt for JSONObject.NULL keeps a stored null as Kotlin null instead of turning
        // it into text.
        val desc = o.opt("description")
            .let { if (it == null || it == JSONObject.NULL) null else it.toString() }
        val fb = o.opt("fb_link")
            .let { if (it == null || it == JSONObject.NULL) null else it.toString() }
        val bandsArr = o.optJSONArray("bands") ?: JSONArray()
        val bands = ArrayList<BandDto>(bandsArr.length())
        for (i in 0 until bandsArr.length()) {
            val b = bandsArr.optJSONObject(i) ?: continue
            bands.add(BandDto(id = b.optInt("id"), name = b.optString("name", "")))
        }
        return EventDto(
            id = id, type = type, place = place, lat = lat, lng = lng,
            start_date = start, end_date = end, description = desc, fb_link = fb, bands = bands
        )
    }

    /** Načtení eventů z Room (plný list včetně kapel). */
    private suspend fun loadFromRoom(): List<EventDto> {
        // Uses one query for the event list and then one band query per event, so 50 events cost
        // 51 queries.
        val events = db.dao().getAllEvents()
        if (events.isEmpty()) return emptyList()

        val out = ArrayList<EventDto>(events.size)
        for (e in events) {
            val bands = db.dao().getBandsForEvent(e.id).map { BandDto(id = it.id, name = it.name) }
            out.add(
                EventDto(
                    id = e.id,
                    type = e.type,
                    place = e.place,
                    lat = e.lat,
                    lng = e.lng,
                    start_date = e.startDate,
                    end_date = e.endDate,
                    description = e.description,
                    fb_link = e.fbLink,
                    bands = bands
                )
            )
        }
        return out
    }

    /**
     * Vrátí kdy byl cache soubor uložen (epoch ms), nebo null pro neexistující/chybný.
     */
    suspend fun getCacheSavedAtMillis(): Long? = withContext(Dispatchers.IO) {
        runCatching {
            val f = cacheFile()
            // The labelled return leaves withContext from inside runCatching; null also results
            // when the JSON is invalid or savedAt is absent.
            if (!f.exists()) return@withContext null
            val json = JSONObject(f.readText(Charsets.UTF_8))
            if (!json.has("savedAt")) null else json.optLong("savedAt")
        }.getOrNull()
    }

    // =========================================================
    //  API volání
    // =========================================================
    suspend fun checkDuplicate(
        type: String, place: String, start: String, end: String
    ): Boolean {
        // Returns true only when the response is ok and reports a match, so a response that is not
        // ok counts as no duplicate; network exceptions still propagate.
        val res = api.duplicate(type, place, start, end)
        return res.ok && res.exists
    }

    suspend fun submitWaitingEvent(req: EventSubmitRequest): SubmitResponse = api.submitWaitingEvent(req)

    suspend fun adminGetWaiting(adminKey: String): List<EventDto> {
        val res = api.adminWaiting(adminKey)
        // A response that is not ok gives an empty list, the same result as having no waiting
        // events.
        return if (res.ok) res.items else emptyList()
    }

    /**
     * Approve and reject send the same request type and differ only in the action string.
     */
    suspend fun adminApprove(adminKey: String, id: Long): SubmitResponse =
        api.adminAction(adminKey, AdminActionRequest(id, "approve"))

    suspend fun adminReject(adminKey: String, id: Long): SubmitResponse =
        api.adminAction(adminKey, AdminActionRequest(id, "reject"))

    suspend fun adminSearchApproved(
        adminKey: String, from: String, to: String, q: String
    ): List<EventDto> {
        // As with adminGetWaiting, a response that is not ok is indistinguishable from an empty
        // search result.
        val res = api.adminSearchApproved(adminKey, from, to, q)
        return if (res.ok) res.items else emptyList()
    }
}
