/*
 * Checks the Moshi setup that ApiFactory uses against three API types. Each one encodes to the
 * expected JSON, decodes back to an equal value and skips unknown nested fields. A missing or null
 * required field is rejected with JsonDataException.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonAdaptersTest {
    // As ApiFactory builds it for Retrofit; plain Moshi has no adapter for BandDto inside EventDto.
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    /**
     * Passes only when decoding throws JsonDataException.
     */
    private fun fails(a: JsonAdapter<*>, json: String) {
        assertThrows(JsonDataException::class.java) { a.fromJson(json) }
    }

    @Test fun eventDto() {
        val a = moshi.adapter(EventDto::class.java)
        val e = EventDto(7, "hody", "Praha", 50.5, 14.25, "2025-06-01", "2025-06-02", "d", null, listOf(BandDto(2, "Čechomor")))
        val json = """{"id":7,"type":"hody","place":"Praha","lat":50.5,"lng":14.25,"start_date":"2025-06-01",""" +
            """"end_date":"2025-06-02","description":"d","bands":[{"id":2,"name":"Čechomor"}]}"""
        // fb_link is null and absent from the expected JSON, because Moshi leaves out null
        // properties unless it is told to write them.
        assertEquals(json, a.toJson(e))
        // dropLast(1) strips the closing brace so an unknown nested field can be appended, and
        // decoding skips that field.
        assertEquals(e, a.fromJson(json.dropLast(1) + ""","x":{"y":[1]}}"""))
        fails(a, json.replace(""""place":"Praha",""", ""))
        // A null for the non-null place fails just like a missing one.
        fails(a, json.replace(""""Praha"""", "null"))
    }

    @Test fun eventSubmitRequest() {
        val a = moshi.adapter(EventSubmitRequest::class.java)
        val r = EventSubmitRequest("ples", "Brno", 49.5, 16.5, "2025-07-01", "2025-07-02")
        val min = """{"type":"ples","place":"Brno","lat":49.5,"lng":16.5,"start_date":"2025-07-01","end_date":"2025-07-02"}"""
        // The six fields listed are enough, and the others take their defaults.
        assertEquals(r, a.fromJson(min))
        assertEquals(r.copy(description = "d"), a.fromJson(min.dropLast(1) + ""","description":"d","x":[{}]}"""))
        val full = r.copy(fb_link = "fb", description = "d", band_names = listOf("Čechomor"))
        val fullJson = min.dropLast(1) + ""","fb_link":"fb","description":"d","band_names":["Čechomor"]}"""
        // The optional fields are written after end_date, in the order this string fixes.
        assertEquals(fullJson, a.toJson(full))
        assertEquals(full, a.fromJson(fullJson))
        fails(a, min.replace(""""place":"Brno",""", ""))
        fails(a, min.replace(""""Brno"""", "null"))
    }

    @Test fun submitResponse() {
        val a = moshi.adapter(SubmitResponse::class.java)
        val json = """{"ok":true,"message":"m","id":5}"""
        assertEquals(json, a.toJson(SubmitResponse(true, "m", 5)))
        assertEquals(SubmitResponse(true, "m", 5), a.fromJson(json))
        // Here the unknown field comes before ok, and message takes its default when absent.
        assertEquals(SubmitResponse(false, id = 3), a.fromJson("""{"x":{"y":1},"ok":false,"id":3}"""))
        fails(a, """{"message":"m"}""")
        fails(a, """{"ok":null}""")
    }
}
