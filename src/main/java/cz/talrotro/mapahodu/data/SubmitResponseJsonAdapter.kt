/*
 * A Moshi adapter for SubmitResponse that follows the same scheme as the event adapter. ok is
 * required, while message and id, which default to null, are tracked in mask0. When both optional
 * keys appear it uses the plain constructor; otherwise the defaults constructor found through
 * reflection, cached in constructorRef, fills in whichever is missing.
 */
package cz.talrotro.mapahodu.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubmitResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SubmitResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "message", "id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "message")

    /**
     * The boxed Long type lets a JSON null come back as null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<SubmitResponse>? = null

    /**
     * Capacity 36 is exactly the length of GeneratedJsonAdapter(SubmitResponse).
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("SubmitResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): SubmitResponse {
        var ok: Boolean? = null
        var message: String? = null
        var id: Long? = null
        // Bit 1 (0x2) marks message and bit 2 (0x4) marks id; ok has no bit cleared for it because
        // it has no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null for ok fails here, while an absent ok fails only after the
                    // loop, in either constructor branch.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                            reader)
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    id = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        // -7 is -1 with 0x2 and 0x4 cleared, meaning both message and id were present. For
        // example, a body holding only ok leaves mask0 at -1, so the defaults constructor supplies
        // null for both.
        if (mask0 == -7) {
            return SubmitResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                message = message,
                id = id
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: SubmitResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
            ok ?: throw Util.missingProperty("ok", "ok", reader),
                message,
                id,
            mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    /**
     * All three keys are always written; whether a null message or id appears as JSON null depends
     * on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: SubmitResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("id")
        nullableLongAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
