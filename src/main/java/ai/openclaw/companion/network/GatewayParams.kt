/*
 * Builds the Gson JSON parameter objects sent with gateway chat and talk requests. Each function
 * returns a fresh object and keeps no shared state. Required fields are always written, while
 * optional arguments are added only when non-null, so an absent value is left out of the JSON
 * rather than sent as null. Raw PCM audio travels as Base64 text produced by base64.
 */
package ai.openclaw.companion.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64

object GatewayParams {
    fun chatSend(
        sessionKey: String,
        message: String,
        idempotencyKey: String? = null,
        queueMode: String? = null,
    ): JsonObject = JsonObject().apply {
        addProperty("sessionKey", sessionKey)
        addProperty("message", message)
        idempotencyKey?.let { addProperty("idempotencyKey", it) }
        queueMode?.let { addProperty("queueMode", it) }
    }

    fun chatHistory(
        sessionKey: String,
        limit: Int? = 50,
        cursor: String? = null,
        offset: Int? = null,
    ): JsonObject = JsonObject().apply {
        addProperty("sessionKey", sessionKey)
        // Because limit defaults to 50, a caller must pass null explicitly to leave the field out
        // and let the gateway choose.
        limit?.let { addProperty("limit", it) }
        cursor?.let { addProperty("cursor", it) }
        offset?.let { addProperty("offset", it) }
    }

    fun talkSessionCreate(sessionKey: String?, mode: TalkSessionMode): JsonObject = JsonObject().apply {
        // The mode's wire name and brain are both copied from the TalkSessionMode value, and the
        // transport is fixed to gateway-relay.
        addProperty("mode", mode.wire)
        addProperty("transport", "gateway-relay")
        addProperty("brain", mode.brain)
        sessionKey?.let { addProperty("sessionKey", it) }
        // Only REALTIME sessions advertise the voice-selection capability; other modes send no
        // capabilities array at all.
        if (mode == TalkSessionMode.REALTIME) {
            add("capabilities", JsonArray().apply { add("voice-selection") })
        }
    }

    fun talkAppendAudio(sessionId: String, pcm: ByteArray, timestamp: Long? = null): JsonObject = JsonObject().apply {
        addProperty("sessionId", sessionId)
        addProperty("audioBase64", base64(pcm))
        timestamp?.let { addProperty("timestamp", it) }
    }

    fun talkSpeak(text: String, sessionKey: String? = null): JsonObject = JsonObject().apply {
        addProperty("text", text)
        sessionKey?.let { addProperty("sessionKey", it) }
    }

    fun talkCancelOutput(sessionId: String, turnId: String? = null): JsonObject = JsonObject().apply {
        addProperty("sessionId", sessionId)
        turnId?.let { addProperty("turnId", it) }
    }

    fun talkClose(sessionId: String, detach: Boolean, supportsDetach: Boolean): JsonObject = JsonObject().apply {
        addProperty("sessionId", sessionId)
        // Without detach support only sessionId is sent, so detach=true with supportsDetach=false
        // gives the same object as an abort request.
        if (supportsDetach) addProperty("disposition", if (detach) "detach" else "abort")
    }

    /**
     * Uses the standard Base64 alphabet with padding, not the URL-safe one; for example, 3 PCM
     * bytes become 4 characters.
     */
    fun base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)
}
