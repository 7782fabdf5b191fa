/*
 * Runs one speech-recognition session and turns its callbacks into a OnceRecognition result. The
 * listener completes a single CompletableDeferred from onResults or onError, and onError also sets
 * a shared fatal flag that is read after the await. The caller waits at most timeoutMs, then picks
 * Heard, Unavailable or NoSpeech, and always tears the recognizer down afterwards.
 */
package ai.openclaw.companion.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot speech recognizer: opens a single on-device listening session in the
 * default locale, returns what it heard, and tears the session down.
 *
 * Returns [OnceRecognition.Unavailable] if on-device recognition isn't available
 * or the session failed with a non-transient error.
 */
suspend fun recognizeOnce(context: Context, timeoutMs: Long): OnceRecognition {
  if (!AndroidWakeRecognizer.isAvailable(context)) return OnceRecognition.Unavailable
  // SpeechRecognizer must be created and driven on the main thread; immediate skips a redispatch
  // when the caller is already there.
  return withContext(Dispatchers.Main.immediate) {
    val outcome = CompletableDeferred<String?>()
    // Written inside onError and read after the await, both on the main thread, so a plain var is
    // enough.
    var fatal = false

    // Only an on-device recognizer is used; if none can be created, report Unavailable.
    val recognizer =
      runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
        ?: return@withContext OnceRecognition.Unavailable

    val listener =
      object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = Unit

        override fun onPartialResults(partialResults: Bundle?) = Unit

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onResults(results: Bundle?) {
          val heard =
            results
              ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
              ?.firstOrNull { it.isNotBlank() }
              ?.trim()
          // Only the first complete call counts, so a later callback cannot overwrite the outcome;
          // a result of only blanks becomes null.
          outcome.complete(heard?.takeIf { it.isNotEmpty() })
        }

        override fun onError(error: Int) {
          // Errors outside this set, such as no match, leave fatal false, so that session ends as
          // NoSpeech.
          fatal =
            error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
            error == SpeechRecognizer.ERROR_CLIENT ||
            error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ||
            error == SpeechRecognizer.ERROR_SERVER
          outcome.complete(null)
        }
      }
    recognizer.setRecognitionListener(listener)

    val intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
      }

    try {
      recognizer.startListening(intent)
      // A timeout yields null here, which leads to NoSpeech unless onError had already marked the
      // session fatal.
      val heard = withTimeoutOrNull(timeoutMs) { outcome.await() }
      when {
        !heard.isNullOrBlank() -> OnceRecognition.Heard(heard)
        // Consulted only when nothing was heard, so a result always wins over an error flag.
        fatal -> OnceRecognition.Unavailable
        else -> OnceRecognition.NoSpeech
      }
    } catch (err: Exception) {
      OnceRecognition.Unavailable
    } finally {
      // Each teardown call is wrapped separately so that one throwing call does not skip destroy.
      runCatching { recognizer.stopListening() }
      runCatching { recognizer.cancel() }
      runCatching { recognizer.destroy() }
    }
  }
}
