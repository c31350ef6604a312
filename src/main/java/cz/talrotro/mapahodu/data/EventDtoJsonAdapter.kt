/*
 * Converts EventDto to and from a JSON object for Moshi. fromJson reads keys in any order into
 * nullable locals and skips unknown ones. It builds the EventDto only after the closing brace, so
 * required keys may appear anywhere. toJson writes all ten keys in a fixed order. The per-type
 * adapters are looked up once from Moshi in the constructor and shared by fields of the same type.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class EventDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EventDto>() {
    /**
     * Key table for selectName: a name's position here is the index matched in fromJson's when, so
     * reordering entries requires renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "place", "lat",
        "lng", "start_date", "end_date", "description", "fb_link", "bands")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "lat")

    /**
     * Same String type as stringAdapter but typed nullable, so description and fb_link may hold
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "description")

    private val listOfBandDtoAdapter: JsonAdapter<List<BandDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BandDto::class.java), emptySet(),
            "bands")

    @OptIn(ExperimentalStdlibApi::class)
    public override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("EventDto").append(')')
    }

    public override fun fromJson(reader: JsonReader): EventDto {
        // Each local stays null until its key is seen; a repeated key simply overwrites the
        // earlier value.
        var id: Long? = null
        var type: String? = null
        var place: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var start_date: String? = null
        var end_date: String? = null
        var description: String? = null
        var fb_link: String? = null
        var bands: List<BandDto>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, for example 4 for "lng", or -1 when
            // the key is not listed.
            when (reader.selectName(options)) {
                // A JSON null in a required field fails at once through Util.unexpectedNull, with
                // the property name and reader path.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                    "type", reader)
                2 -> place = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("place",
                    "place", reader)
                3 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                    reader)
                4 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                    reader)
                5 -> start_date = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("start_date", "start_date", reader)
                6 -> end_date = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("end_date", "end_date", reader)
                // description and fb_link accept JSON null and keep it, so no exception is raised.
                7 -> description = nullableStringAdapter.fromJson(reader)
                8 -> fb_link = nullableStringAdapter.fromJson(reader)
                9 -> bands = listOfBandDtoAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("bands", "bands", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before validation, so a missing-key error is raised only
        // after the whole object is read.
        reader.endObject()
        // Required keys never seen are reported with Util.missingProperty, while an absent
        // description or fb_link stays null. For example, an object lacking "bands" fails here
        // rather than in the loop.
        return EventDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            place = place ?: throw Util.missingProperty("place", "place", reader),
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
            start_date = start_date ?: throw Util.missingProperty("start_date", "start_date",
                reader),
            end_date = end_date ?: throw Util.missingProperty("end_date", "end_date", reader),
            description = description,
            fb_link = fb_link,
            bands = bands ?: throw Util.missingProperty("bands", "bands", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, value_: EventDto?): Unit {
        if (value_ == null) {
            // A null event cannot be written here; callers that want null output must use the
            // adapter's nullSafe() wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("place")
        stringAdapter.toJson(writer, value_.place)
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("start_date")
        stringAdapter.toJson(writer, value_.start_date)
        writer.name("end_date")
        stringAdapter.toJson(writer, value_.end_date)
        writer.name("description")
        // Whether a null description appears as an explicit null or is dropped depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("fb_link")
        nullableStringAdapter.toJson(writer, value_.fb_link)
        writer.name("bands")
        listOfBandDtoAdapter.toJson(writer, value_.bands)
        writer.endObject()
    }
}
