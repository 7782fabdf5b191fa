/*
 * Builds and reads JSON text frames for a request, response and event protocol, writing output
 * through one shared Gson instance. Each decoder starts with parseObject, so text that is not a
 * JSON object becomes UNKNOWN, null or an INVALID_FRAME response instead of an exception.
 * Responses split on the ok flag: true keeps an object payload, and false decodes the error object
 * with defaults.
 */
package ai.openclaw.companion.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object RpcJson {
    const val TYPE_REQUEST = "req"
    const val TYPE_RESPONSE = "res"
    const val TYPE_EVENT = "event"
    const val INVALID_FRAME = "INVALID_FRAME"

    val gson: Gson = Gson()

    /** Encode a request frame: {type:"req", id, method, params?}. */
    fun encodeRequest(id: String, method: String, params: JsonObject? = JsonObject()): String {
        val frame = JsonObject()
        frame.addProperty("type", TYPE_REQUEST)
        frame.addProperty("id", id)
        frame.addProperty("method", method)
        // Passing null leaves out the params key entirely, while the default empty object writes
        // "params":{}.
        if (params != null) frame.add("params", params)
        return gson.toJson(frame)
    }

    fun parseObject(frame: String): JsonObject? =
        runCatching {
            val el = JsonParser.parseString(frame)
            if (el.isJsonObject) el.asJsonObject else null
        }.getOrNull()

    /** Classify a frame by its "type" field. */
    fun frameKind(frame: String): FrameKind {
        val obj = parseObject(frame) ?: return FrameKind.UNKNOWN
        // A missing or non-primitive type yields UNKNOWN, and a numeric type is turned into text
        // that then matches no case.
        val type = obj["type"]?.asStringOrNull() ?: return FrameKind.UNKNOWN
        return when (type) {
            TYPE_REQUEST -> FrameKind.REQUEST
            TYPE_RESPONSE -> FrameKind.RESPONSE
            TYPE_EVENT -> FrameKind.EVENT
            else -> FrameKind.UNKNOWN
        }
    }

    /**
     * Decode a possibly-invalid response frame. Never throws.
     * A malformed frame yields RpcResponse(id=null, ok=false, error=INVALID_FRAME).
     */
    fun decodeResponse(frame: String): RpcResponse {
        val obj = parseObject(frame)
            ?: return RpcResponse(null, false, null,
                RpcError(INVALID_FRAME, "not a JSON object"))
        val id = obj["id"]?.asStringOrNull()
        val okEl = obj["ok"]
        // An absent ok, or an object, array or JSON null, fails here and yields INVALID_FRAME, but
        // the id read above is still kept.
        val ok = runCatching { okEl?.asBoolean }.getOrNull()
            ?: return RpcResponse(id, false, null,
                RpcError(INVALID_FRAME, "missing ok flag"))
        return if (ok) {
            // A payload that is missing or not an object becomes null even when ok is true.
            val payload = obj["payload"]?.takeIf { it.isJsonObject }?.asJsonObject
            RpcResponse(id, true, payload, null)
        } else {
            RpcResponse(id, false, null, decodeError(obj["error"]))
        }
    }

    /** Decode an event frame {type:"event", event, payload?}, or null if not an event. */
    fun decodeEvent(frame: String): RpcEvent? {
        val obj = parseObject(frame) ?: return null
        if (obj["type"]?.asStringOrNull() != TYPE_EVENT) return null
        val name = obj["event"]?.asStringOrNull() ?: return null
        // Unlike a response, a missing or non-object payload is replaced by an empty object, so
        // every event carries one.
        val payload = obj["payload"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        return RpcEvent(name, payload)
    }

    private fun decodeError(el: JsonElement?): RpcError {
        val obj = el?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return RpcError(INVALID_FRAME, "missing error")
        return RpcError(
            code = obj["code"]?.asStringOrNull() ?: "UNKNOWN",
            message = obj["message"]?.asStringOrNull() ?: "",
            retryable = runCatching { obj["retryable"]?.asBoolean }.getOrNull() ?: false,
            details = obj["details"]?.takeIf { it.isJsonObject }?.asJsonObject,
        )
    }
}
