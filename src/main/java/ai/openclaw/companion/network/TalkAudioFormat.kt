package ai.openclaw.companion.network

/** Negotiated audio shapes from a `talk.session.create` response. */
data class TalkAudioFormat(
    val inputEncoding: String?,
    val inputSampleRateHz: Int?,
    val outputEncoding: String?,
    val outputSampleRateHz: Int?,
)
