/*
 * Declares the app's HTTP calls as Retrofit suspend functions, each with a relative path resolved
 * against the configured base URL, and with bodies and results converted by the Retrofit
 * converter. The public calls list events and bands, check for duplicates and submit a waiting
 * event, while the admin calls send a key in the X-Admin-Key header.
 */
package cz.talrotro.mapahodu.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MapaHoduApi {
    /**
     * Every parameter defaults to null, and Retrofit leaves null query parameters out of the URL,
     * so a call with no arguments sends no filters.
     */
    @GET("events.php")
    suspend fun events(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("types") typesCsv: String? = null,
        @Query("mode") mode: String? = null
    ): List<EventDto>

    @GET("event_duplicate.php")
    suspend fun duplicate(
        @Query("type") type: String,
        @Query("place") place: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): DuplicateResponse

    @POST("submit_waiting_event.php")
    suspend fun submitWaitingEvent(@Body req: EventSubmitRequest): SubmitResponse

    /**
     * Unlike bands, this call requires q; both calls default the limit to 20.
     */
    @GET("bands_search.php")
    suspend fun bandsSearch(@Query("q") q: String, @Query("limit") limit: Int = 20): List<BandDto>

    @GET("bands.php")
    suspend fun bands(
        @Query("q") q: String? = null,
        @Query("limit") limit: Int = 20
    ): List<BandDto>

    @GET("admin_waiting_list.php")
    suspend fun adminWaiting(@Header("X-Admin-Key") adminKey: String): AdminWaitingResponse

    @POST("admin_event_action.php")
    suspend fun adminAction(
        @Header("X-Admin-Key") adminKey: String,
        @Body req: AdminActionRequest
    ): SubmitResponse

    @GET("admin_events_search.php")
    suspend fun adminSearchApproved(
        @Header("X-Admin-Key") adminKey: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("q") q: String? = null
    ): AdminApprovedResponse
}
