package ai.openclaw.companion.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Small helper for composables: hands a [CoroutineScope] + an [UtteranceCapture]
 *  a "listen now" call and routes the result through [onResult]. */
fun CoroutineScope.captureUtterance(
    capture: UtteranceCapture,
    onResult: (UtteranceCapture.Result) -> Unit,
) = launch {
    // onResult runs inside the launched coroutine, on the receiver scope's dispatcher, not
    // synchronously on the caller's thread.
    onResult(capture.listenOnce())
}

/** Optional accessor for production composables that only care about the
 *  recognized utterance text. Returns null for anything but Heard. */
fun UtteranceCapture.Result.textOrNull(): String? = (this as? UtteranceCapture.Result.Heard)?.text
