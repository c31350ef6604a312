package cz.talrotro.mapahodu.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiFactory {
    /** The API's base URL; the system property "mapahodu.api.base" points it elsewhere. */
    private const val DEFAULT_BASE_URL = "https://mapahodu.example/api/"

    // KotlinJsonAdapterFactory hands the @JsonClass classes to their generated *JsonAdapter.
    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    fun create(): MapaHoduApi = Retrofit.Builder()
        .baseUrl(System.getProperty("mapahodu.api.base") ?: DEFAULT_BASE_URL)
        .client(OkHttpClient())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(MapaHoduApi::class.java)
}
