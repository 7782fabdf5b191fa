package ai.openclaw.companion.voice

import ai.openclaw.companion.network.RpcEvent
import ai.openclaw.companion.network.int
import ai.openclaw.companion.network.str

import com.google.gson.JsonObject

import java.util.Base64

/**
 * A decoded `talk.event` gateway event.
 *
 * Fields may live under a `talkEvent` object or flat on the payload.
 * [parse] reads from `payload.talkEvent` first and falls back to flat
 * `payload` keys, so the decoder handles either shape.
 *
 * Decoding never fails:
 * - [type] is kept raw (empty when absent) and matched against the known
 *   values in [kind] (`transcript.done` / `output_audio_transcript.delta` /
 *   `input_audio_transcription.completed` → [Type.TRANSCRIPT],
 *   `output_audio.delta` / `audio.delta` → [Type.AUDIO],
 *   `output.cancelled` → [Type.TURN_INTERRUPTED], …).
 * - Every other field is optional; unknown keys are ignored.
 * - [audioDecodable] is false when an audio field is present but its
 *   base64 could not be decoded.
 *
 * [raw] keeps the full payload so callers can read anything this parser
 * does not surface explicitly.
 */
data class TalkEvent(
    val type: String,
    val sessionId: String?,
    val turnId: String?,
    val role: Role?,
    val text: String?,
    val isFinal: Boolean,
    val pcm: ByteArray?,
    val audioDecodable: Boolean,
    val sampleRateHz: Int?,
    val message: String? = null,
    val raw: JsonObject,
) {
    /** The speaker of the event. */
    enum class Role { USER, ASSISTANT, SYSTEM }

    /** Coarse classes to switch on. */
    enum class Type {
        /** Model audio output (playable PCM when [audioDecodable]). */
        AUDIO,

        /** Mic and/or model transcript text. */
        TRANSCRIPT,

        /** The model finished its turn. */
        TURN_ENDED,

        /** The turn was cancelled or interrupted. */
        TURN_INTERRUPTED,

        /** Session is closing. */
        SESSION_ENDED,

        /** Session-level error. */
        SESSION_ERROR,

        /** An unrecognized type; see [TalkEvent.type]. */
        UNKNOWN,
    }

    /**
     * Exact, case-sensitive match on the wire name, so any spelling not listed here, including an
     * empty type, becomes UNKNOWN.
     */
    val kind: Type get() = when (type) {
        "transcript", "transcript.delta", "transcript.done",
        "response.audio_transcript.delta", "response.audio_transcript.done",
        "response.output_audio_transcript.delta",
        "response.output_audio_transcript.done",
        "output_audio_transcript.delta", "output_audio_transcript.done",
        "output.text.delta", "output.text.done",
        "input_audio_transcription.completed", -> Type.TRANSCRIPT

        "audio", "audio.delta", "output_audio.delta",
        "response.audio.delta", "response.output_audio.delta",
        "output.audio.delta", -> Type.AUDIO

        "speech.end", "turn.end.audio", "response.done", "output.audio.done", "turn.ended",
        "turn.end", "output.audio.end", -> Type.TURN_ENDED

        "output.cancelled", "turn.cancelled",
        "speech.cancelled", "turn.cancel", "turn.interrupted", -> Type.TURN_INTERRUPTED

        "session.closed", -> Type.SESSION_ENDED

        "session.error", -> Type.SESSION_ERROR

        else -> Type.UNKNOWN
    }

    /** Whether this is a finalized transcript worth appending to a log (not a partial). */
    val isFinalTranscript: Boolean
        get() = kind == Type.TRANSCRIPT &&
            (isFinal || type == "transcript.done" || type == "output.text.done" || type.endsWith(".completed") || type.endsWith(".done"))

    companion object {
        /** Decode a `talk.event` [RpcEvent]. */
        fun from(event: RpcEvent): TalkEvent = parse(event.payload)

        /**
         * Decode a raw `talk.event` payload. Fields may live under
         * `payload.talkEvent` or flat on `payload`.
         */
        fun parse(payload: JsonObject): TalkEvent {
            // A `talkEvent` that is missing, null or not an object makes the root payload serve as
            // both the inner and the outer object.
            val inner = payload.get("talkEvent")?.takeIf { it.isJsonObject }
                ?.asJsonObject ?: payload

            // Inner `type` wins over root `type`, and inner `event` is the last resort. Without
            // any of them the type is "", which [kind] maps to UNKNOWN.
            val type = inner.str("type") ?: payload.str("type")
                ?: inner.str("event") ?: ""
            val sessionId = inner.str("sessionId") ?: payload.str("sessionId")
            val turnId = inner.str("turnId") ?: payload.str("turnId")

            // `speaker` is only read from the inner object. An absent or unrecognized role becomes
            // ASSISTANT, so parse never yields a null role.
            val role = (inner.str("role") ?: inner.str("speaker") ?: payload.str("role"))
                ?.let { parseRole(it) } ?: Role.ASSISTANT

            // Text may also be nested under an inner `payload` object.
            val nested = inner.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject
            // Per object the order is text, then delta, then transcript. The root payload is
            // consulted only for `text`.
            val text = inner.str("text") ?: inner.str("delta") ?: inner.str("transcript")
                ?: nested?.str("text") ?: nested?.str("delta") ?: nested?.str("transcript")
                ?: payload.str("text")

            // An inner `final` that asBoolean rejects falls through to the root value. That value
            // is taken only when it reads exactly "true" or "false", and otherwise defaults to
            // false.
            val isFinal = inner.get("final")?.let { element ->
                runCatching { element.asBoolean }.getOrNull()
            } ?: payload.str("final")?.toBooleanStrictOrNull() ?: false

            // Base64 audio is looked up on the root payload first, then on the
            // inner event; audio-typed events may carry it in `delta` instead.
            var audioField = pickAudio(payload)
            // The root keys shadow the inner ones entirely. The inner keys and the `delta`
            // fallback are only tried when the root has no audio key.
            if (audioField == null) {
                audioField = pickAudio(inner)
                if (audioField == null && type.contains("audio")) {
                    audioField = inner.str("delta") ?: payload.str("delta")
                }
            }
            val pcm = audioField?.let { decodePcm(it) }
            // No audio field counts as decodable. An empty or malformed string gives pcm = null
            // and audioDecodable = false; for example, audio "" leaves no bytes and flags the
            // event.
            val audioDecodable = audioField == null || pcm != null

            // The root payload is checked only for `sampleRateHz`, never for `sampleRate`.
            val sampleRateHz = inner.int("sampleRateHz") ?: inner.int("sampleRate")
                ?: payload.int("sampleRateHz")

            // Error or cancellation text: any `message` first, then any `reason`.
            val message = nested?.str("message") ?: inner.str("message") ?: payload.str("message")
                ?: nested?.str("reason") ?: inner.str("reason") ?: payload.str("reason")

            // [raw] is the whole root payload, wrapper included, not the inner object.
            return TalkEvent(
                type = type,
                sessionId = sessionId,
                turnId = turnId,
                role = role,
                text = text,
                isFinal = isFinal,
                pcm = pcm,
                audioDecodable = audioDecodable,
                sampleRateHz = sampleRateHz,
                message = message,
                raw = payload,
            )
        }

        /** The base64 audio field, under any of its accepted keys. */
        private fun pickAudio(obj: JsonObject): String? =
            obj.str("audioBase64") ?: obj.str("audio_base64") ?: obj.str("audio")

        /** Decoded playable bytes, or null when the base64 is empty or malformed. */
        private fun decodePcm(value: String): ByteArray? =
            if (value.isEmpty()) null else runCatching { Base64.getDecoder().decode(value) }.getOrNull()

        // lowercase() is locale-independent, so "USER" and "User" both map to USER.
        private fun parseRole(value: String): Role? = when (value.lowercase()) {
            "user", "input", "client" -> Role.USER
            "assistant", "agent", "output", "model" -> Role.ASSISTANT
            "system" -> Role.SYSTEM
            else -> null
        }
    }
}
