// Stand-in for the app's PHP API, used by the tests and the start; it and its seed file
// (stubs/api/seed.json) are not the real server. Answers are computed from in-memory data.
package cz.talrotro.mapahodu.apistub

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cz.talrotro.mapahodu.data.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class Seed(val events: List<EventDto> = emptyList())

/** Serves on 127.0.0.1 (free port) from the moment it is built; sets "mapahodu.api.base" to [baseUrl]. */
class ApiStub(
    seedPath: String = System.getProperty("mapahodu.seed", "stubs/api/seed.json"),
    private val adminKey: String = System.getProperty("mapahodu.adminKey", "dev-admin-key"),
) {
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val approved = moshi.adapter(Seed::class.java).fromJson(File(seedPath).readText())!!.events.toMutableList()
    private val waiting = mutableListOf<EventDto>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        System.setProperty("mapahodu.api.base", baseUrl)
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            dec(k) to dec(v)
        }.filterValues { it.isNotBlank() }
        val path = ex.requestURI.path.substringAfterLast('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        val admin = ex.requestHeaders.getFirst("X-Admin-Key") == adminKey
        val denied = SubmitResponse(false, "Neplatný admin klíč.")
        val out: Any = synchronized(this) {
            when {
                get && path == "events.php" -> {
                    val types = q["types"]?.split(',')?.map { it.trim() }
                    approved.filter { overlaps(it, q) && (types == null || it.type in types) }
                }
                get && path == "event_duplicate.php" -> DuplicateResponse(true, (approved + waiting).any {
                    it.type == q["type"] && it.place.equals(q["place"], true) &&
                        it.start_date == q["start"] && it.end_date == q["end"]
                })
                post && path == "submit_waiting_event.php" -> submit(body)
                path.startsWith("admin_") && !admin -> denied
                get && path == "admin_waiting_list.php" -> AdminWaitingResponse(true, waiting.toList())
                post && path == "admin_event_action.php" -> action(body)
                get && path == "admin_events_search.php" -> {
                    val s = q["q"]
                    AdminApprovedResponse(true, approved.filter { e ->
                        overlaps(e, q) && (s == null || listOfNotNull(e.place, e.type, e.description)
                            .plus(e.bands.map { it.name }).any { it.contains(s, true) })
                    })
                }
                else -> Unit
            }
        }
        if (out == Unit) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val type = if (out is List<*>) Types.newParameterizedType(List::class.java, EventDto::class.java) else out.javaClass
        val bytes = moshi.adapter<Any>(type).serializeNulls().toJson(out).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun overlaps(e: EventDto, q: Map<String, String>) =
        q["from"].let { it == null || e.end_date >= it } && q["to"].let { it == null || e.start_date <= it }

    private fun submit(body: String): SubmitResponse {
        val r = runCatching { moshi.adapter(EventSubmitRequest::class.java).fromJson(body)!! }
            .getOrElse { return SubmitResponse(false, "Neplatný požadavek.") }
        if (listOf(r.type, r.place, r.start_date, r.end_date).any { it.isBlank() })
            return SubmitResponse(false, "Vyplňte typ, místo a data.")
        if (r.start_date > r.end_date) return SubmitResponse(false, "Začátek je po konci.")
        val all = approved + waiting
        val known = all.flatMap { it.bands }.toMutableList()
        val bands = r.band_names.map { it.trim() }.filter { it.isNotEmpty() }.map { n ->
            known.firstOrNull { it.name.equals(n, true) }
                ?: BandDto((known.maxOfOrNull { it.id } ?: 0) + 1, n).also { known += it }
        }.distinct()
        val id = (all.maxOfOrNull { it.id } ?: 0) + 1
        waiting += EventDto(id, r.type.trim(), r.place.trim(), r.lat, r.lng, r.start_date, r.end_date,
            r.description?.takeIf { it.isNotBlank() }, r.fb_link?.takeIf { it.isNotBlank() }, bands)
        return SubmitResponse(true, "Odesláno ke schválení.", id)
    }

    private fun action(body: String): SubmitResponse {
        val r = runCatching { moshi.adapter(AdminActionRequest::class.java).fromJson(body)!! }
            .getOrElse { return SubmitResponse(false, "Neplatný požadavek.") }
        val e = waiting.firstOrNull { it.id == r.id } ?: return SubmitResponse(false, "Návrh ${r.id} neexistuje.")
        return when (r.action) {
            "approve" -> { waiting -= e; approved += e; SubmitResponse(true, "Schváleno.", e.id) }
            "reject" -> { waiting -= e; SubmitResponse(true, "Zamítnuto.", e.id) }
            else -> SubmitResponse(false, "Neznámá akce: ${r.action}")
        }
    }
}
