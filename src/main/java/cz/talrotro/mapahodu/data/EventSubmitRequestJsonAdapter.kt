/*
 * Converts EventSubmitRequest objects to and from JSON objects with Moshi, reading and writing the
 * nine keys listed in options. fromJson stores each value in a local variable and uses mask0 to
 * record which of the three optional fields (fb_link, description, band_names) appeared. When all
 * three are present it calls the ordinary constructor. Otherwise it calls, through reflection, the
 * constructor that takes a defaults mask, and caches that lookup in constructorRef. A required
 * field that is absent or null raises a JsonDataException through Util that names the field.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EventSubmitRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EventSubmitRequest>() {
    /**
     * Key order matters: selectName returns the position of the key in this list, and the when
     * branches 0 to 8 in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "place", "lat",
        "lng", "start_date", "end_date", "fb_link", "description", "band_names")

    /**
     * Shared by type, place, start_date and end_date; the last argument is only the field name
     * Moshi uses in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "type")

    /**
     * One primitive double adapter serves both lat and lng.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "lat")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "fb_link")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "band_names")

    @Volatile
    private var constructorRef: Constructor<EventSubmitRequest>? = null

    /**
     * Capacity 40 is exactly the length of the fixed result,
     * GeneratedJsonAdapter(EventSubmitRequest).
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("EventSubmitRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): EventSubmitRequest {
        var type: String? = null
        var place: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var start_date: String? = null
        var end_date: String? = null
        var fb_link: String? = null
        var description: String? = null
        var band_names: List<String>? = null
        // Starts with every bit set. Reading an optional field clears its bit at that parameter's
        // constructor position: fb_link is bit 6 (0x40), description bit 7 (0x80) and band_names
        // bit 8 (0x100).
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a key that is repeated in the input overwrites the
            // earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field fails here, while an absent required field
                    // is only detected after the loop.
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                }
                1 -> {
                    place = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("place",
                            "place", reader)
                }
                2 -> {
                    lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                            reader)
                }
                3 -> {
                    lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                            reader)
                }
                4 -> {
                    start_date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("start_date",
                            "start_date", reader)
                }
                5 -> {
                    end_date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("end_date",
                            "end_date", reader)
                }
                6 -> {
                    // JSON null is accepted and the bit is still cleared, so an explicit null
                    // replaces the default.
                    fb_link = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    // band_names may be left out but may not be null.
                    band_names = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("band_names", "band_names", reader)
                    mask0 = mask0 and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // -449 is -1 with 0x40, 0x80 and 0x100 (448 together) cleared, which means all three
        // optional keys were present and no defaults are needed.
        if (mask0 == -449) {
            @Suppress("UNCHECKED_CAST")
            return EventSubmitRequest(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                place = place ?: throw Util.missingProperty("place", "place", reader),
                lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
                start_date = start_date ?: throw Util.missingProperty("start_date", "start_date", reader),
                end_date = end_date ?: throw Util.missingProperty("end_date", "end_date", reader),
                fb_link = fb_link,
                description = description,
                band_names = band_names as List<String>
            )
        } else {
            // At least one optional key was missing. The synthetic constructor receives mask0,
            // whose still-set bits make the class use its own default for those parameters, plus a
            // null marker argument.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: EventSubmitRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Required fields are still checked here, so a missing one throws before the
            // constructor runs.
            return localConstructor.newInstance(
            type ?: throw Util.missingProperty("type", "type", reader),
                place ?: throw Util.missingProperty("place", "place", reader),
                lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng ?: throw Util.missingProperty("lng", "lng", reader),
                start_date ?: throw Util.missingProperty("start_date", "start_date", reader),
                end_date ?: throw Util.missingProperty("end_date", "end_date", reader),
                fb_link,
                description,
                band_names,
            mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * Writes all nine keys in constructor order; a null fb_link or description is emitted or
     * dropped depending on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: EventSubmitRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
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
        writer.name("fb_link")
        nullableStringAdapter.toJson(writer, value_.fb_link)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("band_names")
        listOfStringAdapter.toJson(writer, value_.band_names)
        writer.endObject()
    }
}
