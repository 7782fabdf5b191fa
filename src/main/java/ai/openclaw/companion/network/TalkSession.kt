/*
 * Turns a talk.session.create JSON payload into a TalkSession, reading the optional audio format
 * from a nested object and defaulting the relay id to the session id.
 */
package ai.openclaw.companion.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** A talk session returned by `talk.session.create`. */
data class TalkSession(
    /** The gateway session id. */
    val sessionId: String,
    val relaySessionId: String,
    val transcriptionSessionId: String?,
    val audio: TalkAudioFormat?,
    val model: String?,
    val voice: String?,
) {
    companion object {
        fun fromJson(payload: JsonObject): TalkSession {
            // A missing sessionId aborts parsing with an RpcException coded INVALID_RESPONSE.
            val sessionId = payload.str("sessionId")
                ?: throw RpcException("INVALID_RESPONSE", "talk.session.create returned no sessionId")
            // Audio stays null unless the payload's audio member is a JSON object; a string or
            // array there is ignored, not rejected.
            val audio = payload.get("audio")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { a ->
                TalkAudioFormat(
                    a.str("inputEncoding"),
                    a.int("inputSampleRateHz"),
                    a.str("outputEncoding"),
                    a.int("outputSampleRateHz"),
                )
            }
            // If relaySessionId is absent, the session id is reused, so a payload holding only
            // sessionId "s1" gives relaySessionId "s1".
            return TalkSession(
                sessionId = sessionId,
                relaySessionId = payload.str("relaySessionId") ?: sessionId,
                transcriptionSessionId = payload.str("transcriptionSessionId"),
                audio = audio,
                model = payload.str("model"),
                voice = payload.str("voice"),
            )
        }
    }
}
