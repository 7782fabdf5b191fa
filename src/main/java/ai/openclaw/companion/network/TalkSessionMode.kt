package ai.openclaw.companion.network

/** Talk session mode with its wire name and brain value. */
enum class TalkSessionMode(val wire: String, val brain: String) {
    /**
     * Only REALTIME names a brain; TRANSCRIPTION carries the literal "none".
     */
    REALTIME("realtime", "agent-consult"),
    TRANSCRIPTION("transcription", "none"),
}
