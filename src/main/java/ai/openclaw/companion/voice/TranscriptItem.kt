package ai.openclaw.companion.voice

/** One entry in the voice transcript log. */
data class TranscriptItem(
    val role: TalkEvent.Role,
    val text: String,
    val final: Boolean,
    val turnId: String? = null,
)
