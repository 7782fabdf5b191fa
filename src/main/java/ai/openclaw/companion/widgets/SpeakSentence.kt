package ai.openclaw.companion.widgets

import kotlinx.coroutines.CancellationException

suspend fun speakSentence(speak: suspend (String) -> Unit, sentence: String) {
    // A failing speak call is discarded, so the caller carries on; a cancelled caller stops.
    runCatching { speak(sentence) }.onFailure { if (it is CancellationException) throw it }
}
