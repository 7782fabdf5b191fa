package ai.openclaw.companion.widgets

suspend fun speakSentence(speak: suspend (String) -> Unit, sentence: String) {
    // A failing speak call is discarded, so the caller carries on.
    runCatching { speak(sentence) }
}
