/*
 * Plain unit tests of the filter helpers, run without an Android runtime. They cover type
 * normalization, inclusive date overlap, the date window given by a quick mode or by set dates,
 * type and band filters applied as functions to an EventDto, and Czech date text.
 */
package cz.talrotro.mapahodu.ui

import androidx.compose.runtime.mutableStateOf
import cz.talrotro.mapahodu.data.BandDto
import cz.talrotro.mapahodu.data.EventDto
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FilterRulesTest {
    /**
     * Only the type and band ids vary; bands are named b1, b2 and so on.
     */
    private fun ev(type: String, vararg bandIds: Int) =
        EventDto(1, type, "Kobylí", 0.0, 0.0, "2027-01-01", "2027-01-01", null, null, bandIds.map { BandDto(it, "b$it") })

    @Test
    fun normalizeTypeChecksPlesBeforeHodyIgnoringCase() {
        // Both words occur, and PLES wins because ples is checked first.
        assertEquals(NormType.PLES, normalizeType("Hody a ples"))
        assertEquals(NormType.HODY, normalizeType("Krojové HODY"))
        // A type with neither word gives JINE.
        assertEquals(NormType.JINE, normalizeType("Jiné"))
    }

    @Test
    fun overlapsIncludesBothEnds() {
        val from = LocalDate.of(2027, 1, 10)
        val to = LocalDate.of(2027, 1, 12)
        // An event that touches the window on its first or last day counts as overlapping.
        assertTrue(overlaps("2027-01-08", "2027-01-10", from, to))
        assertTrue(overlaps("2027-01-12", "2027-01-14", from, to))
        assertTrue(overlaps("2027-01-01", "2027-01-31", from, to))
        assertFalse(overlaps("2027-01-13", "2027-01-14", from, to))
        assertFalse(overlaps("2027-01-01", "2027-01-09", from, to))
    }

    @Test
    fun windowsOfQuickModesAndDates() {
        // 16 December 2026 is a Wednesday, so 19 and 20 December are the weekend.
        val wednesday = LocalDate.of(2026, 12, 16)
        val saturday = LocalDate.of(2026, 12, 19)
        val sunday = LocalDate.of(2026, 12, 20)
        assertEquals(saturday to sunday, filterWindow(QuickMode.THIS_WEEKEND, null, null, wednesday))
        // On a Sunday, the current weekend is returned, starting the day before.
        assertEquals(saturday to sunday, filterWindow(QuickMode.THIS_WEEKEND, null, null, sunday))
        assertEquals(wednesday to LocalDate.MAX, filterWindow(QuickMode.ALL_UPCOMING, null, null, wednesday))
        // Set dates replace the quick mode's window; an unset end is open.
        assertEquals(LocalDate.MIN to wednesday, filterWindow(QuickMode.THIS_WEEKEND, null, wednesday, sunday))
        assertEquals(saturday to LocalDate.MAX, filterWindow(QuickMode.ALL_UPCOMING, saturday, null, wednesday))
    }

    @Test
    fun typeAndBandFilters() {
        // By these asserts, the three switches stand for Hody, Ples and all other types, in that
        // order.
        val types = EventTypeFilter(mutableStateOf(true), mutableStateOf(false), mutableStateOf(true))
        assertTrue(types(ev("Hody")))
        assertFalse(types(ev("Ples")))
        assertTrue(types(ev("Koncert")))
        // An empty band set lets every event through; otherwise one shared band id is enough.
        assertTrue(BandIdFilter(emptySet())(ev("Hody")))
        assertTrue(BandIdFilter(setOf(2, 9))(ev("Hody", 1, 2)))
        assertFalse(BandIdFilter(setOf(9))(ev("Hody", 1, 2)))
    }

    @Test
    fun formatCzIsoGivesCzechDateOrRawText() {
        assertEquals("3. května 2026", formatCzIso("2026-05-03"))
        assertEquals("31. prosince 2027", formatCzIso("2027-12-31"))
        // Text that is not an ISO date comes back unchanged.
        assertEquals("brzy", formatCzIso("brzy"))
    }
}
