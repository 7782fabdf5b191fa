package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.launch

/**
 * Captures one follow-up utterance. On-device speech recognition is tried
 * first; only when it is unavailable does the capture fall back to the
 * Gateway realtime transcription relay, where the phone just acts as a
 * microphone and the transcript comes back from the Gateway.
 *
 * Awaits the first non-empty transcript, then tears the relay session down.
 */
class UtteranceCapture(
    private val context: Context,
    private val scope: CoroutineScope,
    private val clientProvider: () -> GatewayClient?,
    private val sessionKey: () -> String,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    sealed interface Result {
        data class Heard(val text: String) : Result
        data object Timeout : Result
        /** No mic source at all — neither on-device nor Gateway. */
        data object NoRecogniser : Result
        /** Microphone permission not granted. */
        data object Muted : Result
        data class Failed(val reason: String) : Result
    }

    suspend fun listenOnce(): Result {
        if (!MicrophonePermission.isGranted(context)) return Result.Muted
        // Pause the ambient always-on listener so it doesn't contend for the
        // mic, then resume it no matter the outcome.
        VoiceCaptureGate.pause()
        try {
            // 1) Prefer on-device STT. An empty result means "didn't hear you"
            // and is reported as Timeout; only an explicit Unavailable falls
            // back to the Gateway relay.
            when (val local = recognizeOnce(context, timeoutMs)) {
                is OnceRecognition.Heard -> return Result.Heard(local.text)
                OnceRecognition.NoSpeech -> return Result.Timeout
                OnceRecognition.Unavailable -> Unit
            }

            val client = clientProvider() ?: return Result.NoRecogniser
            // A client that exists but is disconnected counts as no source, not a failure.
            if (!client.isConnected) return Result.NoRecogniser

            val heard = CompletableDeferred<String>()
            // Declared outside the try so the finally below can still reach it.
            var realtime: RealtimeClient? = null
            return try {
                realtime = RealtimeClient(
                    gateway = client,
                    scope = scope,
                    config = RealtimeClient.Config(sessionKey = sessionKey()),
                )
                val removeListener = realtime.onTranscript { text ->
                    val trimmed = text.trim()
                    // Blank transcripts are skipped, and only the first non-empty one counts;
                    // later ones are ignored.
                    if (trimmed.isNotEmpty() && !heard.isCompleted) heard.complete(trimmed)
                }
                try {
                    val session = realtime.startSession()
                    if (session == null) {
                        Result.Failed(realtime.getLastError() ?: "Session nicht möglich")
                    } else {
                        try {
                            Result.Heard(withTimeout(timeoutMs) { heard.await() })
                        } catch (_: TimeoutCancellationException) {
                            Result.Timeout
                        }
                    }
                } finally {
                    // Detached before the outer finally stops and releases the session.
                    removeListener()
                }
            } catch (ce: CancellationException) {
                // Rethrown so cancelling the caller propagates instead of being reported as
                // Failed.
                throw ce
            } catch (e: Exception) {
                Result.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                // Null when the constructor threw. Each step is wrapped separately so a failing
                // stop still lets release run and the result already chosen stands.
                realtime?.let { active ->
                    runCatching { active.stopSession(detach = true) }
                    runCatching { active.release() }
                }
            }
        } finally {
            VoiceCaptureGate.resume()
        }
    }

    companion object {
        /**
         * Passed both to on-device recognition and to the relay wait, so the limits add up when
         * both stages run, e.g. 8 s + 8 s.
         */
        const val DEFAULT_TIMEOUT_MS = 8_000L
    }
}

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
