/*
 * Tests Repository against a local ApiStub: each test writes events as JSON into a temporary seed
 * file, starts a stub on it with KEY as admin key, and then creates a Repository. The assertions
 * cover refresh results, the file events_cache.json and the store that getCachedEvents falls back
 * to without that file, local band search, and the admin calls. Every stub a test starts is kept
 * in stubs and stopped after the test.
 */
package cz.talrotro.mapahodu.data

import cz.talrotro.mapahodu.apistub.ApiStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private val cache get() = File(ctx.filesDir, "events_cache.json")
    private val stubs = mutableListOf<ApiStub>()

    @After fun stopStubs() = stubs.forEach { it.stop() }

    /**
     * The id also forms both dates, so it must be a single digit: ev(1, ...) gives 2025-06-01 as
     * both start and end.
     */
    private fun ev(id: Long, place: String, vararg bands: Pair<Int, String>) =
        """{"id":$id,"type":"hody","place":"$place","lat":49.5,"lng":16.25,"start_date":"2025-06-0$id",""" +
            """"end_date":"2025-06-0$id","description":"d$id","fb_link":null,"bands":[""" +
            bands.joinToString { """{"id":${it.first},"name":"${it.second}"}""" } + "]}"

    /** Starts an ApiStub on these events, then a Repository that talks to it. */
    private fun repo(vararg events: String): Repository {
        val seed = tmp.newFile().apply { writeText("""{"events":[${events.joinToString()}]}""") }
        stubs += ApiStub(seed.path, KEY)
        return Repository.create(ctx)
    }

    private fun req(place: String, vararg bands: String) =
        EventSubmitRequest("ples", place, 49.6, 17.2, "2025-07-01", "2025-07-02", band_names = bands.toList())

    @Test fun refreshAllStoresEventsWithLineupOrderAndDropsRemovedBands() = runBlocking {
        // Lineup order matches neither band id nor name order.
        val first = repo(ev(1, "Praha", 2 to "Čechomor", 3 to "Arakain", 1 to "Kabát"), ev(2, "Brno", 4 to "Buty"))
            .refreshAll()
        assertEquals(listOf("Čechomor", "Arakain", "Kabát"), first[0].bands.map { it.name })
        val saved = cache.readText()
        // With the file gone, a fresh Repository still returns the same events, so the refresh
        // also stored them somewhere else.
        cache.delete()
        assertEquals(first, Repository.create(ctx).getCachedEvents())

        // This second stub serves the same events, but Arakain is gone from event 1.
        val r = repo(ev(1, "Praha", 2 to "Čechomor", 1 to "Kabát"), ev(2, "Brno", 4 to "Buty"))
        val second = r.refreshAll()
        cache.delete()
        // With the file deleted again, the other store holds the second refresh, without Arakain.
        assertEquals(second, r.getCachedEvents())
        // The file written by the first refresh holds that refresh's events.
        cache.writeText(saved)
        // When the file is present, it is read before that store.
        assertEquals(first, r.getCachedEvents())
    }

    @Test fun getCachedEventsPrefersFileAndFallsBackToRoom() = runBlocking {
        val r = repo(ev(1, "Praha", 2 to "Čechomor"))
        val before = System.currentTimeMillis()
        val events = r.refreshAll()
        // The save time is taken during the refresh, so it falls between the two clock readings.
        assertTrue(r.getCacheSavedAtMillis()!! in before..System.currentTimeMillis())
        cache.writeText("""{"events":[${ev(9, "Zlín")}]}""")
        assertEquals(listOf(9L), r.getCachedEvents().map { it.id })
        // Empty text, broken JSON and an empty event list each fall back to the events of the
        // refresh.
        for (text in listOf("", "{oops", """{"events":[]}""")) {
            cache.writeText(text)
            assertEquals(text, events, r.getCachedEvents())
        }
        cache.delete()
        assertEquals(events, r.getCachedEvents())
        // The save time goes with the file: once the file is deleted, there is none, even though
        // events still come back.
        assertNull(r.getCacheSavedAtMillis())
    }

    @Test fun searchBandsLocalNormalizesExcludesLimitsAndSeesRefreshedBands() = runBlocking {
        val r = repo(ev(1, "Praha", 2 to "Čechomor", 3 to "Čechomor Revival", 1 to "Kabát"))
        r.refreshAll()
        // Matching ignores case and diacritics: CECH finds both Čechomor names but not Kabát.
        assertEquals(listOf("Čechomor", "Čechomor Revival"), r.searchBandsLocal("CECH").map { it.name })
        // Exclusion needs the whole name and is applied before the limit.
        assertEquals(listOf("Čechomor Revival"), r.searchBandsLocal("cech", 1, listOf("čechomor")).map { it.name })
        assertEquals(1, r.searchBandsLocal("cech", limit = 1).size)
        // A blank query gives no bands.
        assertEquals(emptyList<BandDto>(), r.searchBandsLocal("  "))

        r.adminApprove(KEY, r.submitWaitingEvent(req("Brno", "Čechovi")).id!!)
        r.refreshAll()
        // A band that first appears in the newly approved event is found after the next refresh.
        assertEquals(listOf("Čechovi"), r.searchBandsLocal("cechovi").map { it.name })
    }

    @Test fun adminCallsNeedTheKey() = runBlocking {
        val r = repo(ev(1, "Praha", 2 to "Čechomor"))
        // The stub gives each proposal the highest known id plus one, so with seed event 1, a is 2
        // and b is 3.
        val a = r.submitWaitingEvent(req("Olomouc", "Čechomor")).id!!
        val b = r.submitWaitingEvent(req("Zlín")).id!!
        assertEquals(listOf(a, b), r.adminGetWaiting(KEY).map { it.id })
        // A wrong key gives an empty list or ok false, not an exception.
        assertEquals(emptyList<EventDto>(), r.adminGetWaiting("wrong"))
        assertFalse(r.adminApprove("wrong", a).ok)

        assertTrue(r.adminApprove(KEY, a).ok)
        assertTrue(r.adminReject(KEY, b).ok)
        assertEquals(emptyList<EventDto>(), r.adminGetWaiting(KEY))
        // Only the approved proposal joins the events; the rejected b does not appear.
        assertEquals(listOf(1L, a), r.refreshAll().map { it.id })
        // The query olomouc matches Olomouc regardless of case, and the seed event in Praha is not
        // returned.
        assertEquals(listOf(a), r.adminSearchApproved(KEY, "2025-06-01", "2025-07-31", "olomouc").map { it.id })
        assertEquals(emptyList<EventDto>(), r.adminSearchApproved("wrong", "2025-06-01", "2025-07-31", "olomouc"))
    }

    private companion object {
        const val KEY = "test-key"
    }
}
