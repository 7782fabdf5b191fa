/*
 * Listens continuously for spoken wake words with the on-device SpeechRecognizer and calls
 * onTrigger with the matched keyword. start posts recognizer creation and the first listen to the
 * main thread. Recognizer callbacks then feed partial and final hypotheses into checkResults.
 * Sessions that end without a match, or with a transient error, are relaunched through
 * scheduleRestart after a short delay. running, fired and restartScheduled are shared between
 * those posts and callbacks. stop and close tear everything down, and any other error ends
 * listening and reports through onFatal.
 */
package ai.openclaw.companion.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * [WakeRecognizer] über Androids eingebaute Spracherkennung. **Nur On-Device**
 * (`createOnDeviceSpeechRecognizer`, ab API 31): offline und lokal — gesprochene Audios des
 * Wortlauschens verlassen nie das Gerät. Fehler beim Anlegen oder Starten werden über
 * [onFatal] gemeldet. Läuft als Hintergrund-Dauererkennung — nur wenn [TriggerMatcher] ein
 * Stichwort findet, zählt es als ausgelöst. Läuft sie zu Ende/stolpert, startet sie nach
 * kurzer Pause neu, bis [stop]/[close].
 */
internal class AndroidWakeRecognizer(
  private val context: Context,
  private val onTrigger: (String) -> Unit,
  private val onFatal: (String) -> Unit = {},
  private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : WakeRecognizer {

  private var recognizer: SpeechRecognizer? = null
  private var running = false
  // Set on the first match and cleared at each onReadyForSpeech, so a keyword seen in several
  // partial results and again in the final result calls onTrigger only once per session.
  private var fired = false // debounct: diese Session schon ausgelöst
  // Keeps at most one delayed restart pending, even when both onResults and onError end the same
  // session.
  private var restartScheduled = false
  // Always replaced as a whole list by setTriggers and only read in checkResults; @Volatile lets a
  // caller on another thread publish a new list to the main thread.
  @Volatile private var triggers: List<String> = emptyList() // bereits normalisiert

  // Pegel-Listener für den Wellen-Indikator (onRmsChanged). Standard No-op, bis er gesetzt wird.
  private var onLevel: (Float) -> Unit = {}

  private val listener =
    object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) {
        fired = false
      }

      override fun onBeginningOfSpeech() {}

      override fun onRmsChanged(rmsdB: Float) {
        onLevel(rmsdB) // für den Wellen-Indikator während der Wortlausch-Erkennung
      }

      override fun onBufferReceived(buffer: ByteArray?) {}

      override fun onEndOfSpeech() {}

      override fun onPartialResults(partialResults: Bundle?) {
        checkResults(partialResults) // dieselbe Session wie onResults — setzt NICHT zurück
      }

      override fun onResults(results: Bundle?) {
        // A final result that matched schedules no restart, so listening is not resumed after a
        // trigger; without a match the session is relaunched after RESTART_DELAY_MS.
        if (!checkResults(results)) scheduleRestart()
      }

      override fun onError(error: Int) {
        when (error) {
          // Keine Sprache/Timeout/Erkennung busy → vorübergehend: einfach neu lauschen.
          SpeechRecognizer.ERROR_NO_MATCH,
          SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
          SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
          SpeechRecognizer.ERROR_CLIENT -> scheduleRestart()
          else -> { // Berechtigung/Netz/Server: nicht weiter neu starten — nicht spammen.
            // Clears running before reporting, so a restart that is already pending finds running
            // false and does nothing.
            stopInternal()
            onFatal("Spracherkennung: Fehler $error")
          }
        }
      }

      override fun onEvent(eventType: Int, params: Bundle?) {}
    }

  override fun setOnLevel(listener: (Float) -> Unit) {
    onLevel = listener
  }

  // Stichwörter für den Abgleich setzen (normalisiert; leere/doppelte entfernen). Greift beim
  // nächsten abgeglichenen Ergebnis.
  override fun setTriggers(triggers: List<String>) {
    // Example: two keywords that normalize to the same text plus one that normalizes to blank
    // leave a single entry.
    this.triggers =
      triggers
        .map(TriggerMatcher::normalize)
        .filter { it.isNotBlank() }
        .distinct()
  }

  // SpeechRecognizer nur auf dem Haupt-Thread erstellen/benutzen.
  private fun post(block: () -> Unit) {
    mainHandler.post { block() }
  }

  /** Startet die Dauererkennung. `false`, wenn keine Stimmerkennung verfügbar ist. */
  override fun start(): Boolean {
    // Only these checks can make start return false; failures while creating the recognizer happen
    // later on the main thread and are reported through onFatal, after true has already been
    // returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    if (!isAvailable(context)) return false
    post {
      // A second start while already running is ignored, and an existing recognizer is reused
      // rather than created again.
      if (running) return@post
      running = true
      fired = false
      runCatching { recognizer ?: createRecognizer() }
        .onSuccess {
          recognizer = it
          listen(it)
        }
        .onFailure {
          running = false
          onFatal(it.message ?: "Spracherkennung nicht verfügbar")
        }
    }
    return true
  }

  /**
   * Stoppt die Erkennung auf dem Haupt-Thread. Von einem Hintergrund-Thread aus wird kurz
   * darauf gewartet, damit das Mikrofon vor einem anschließenden AudioRecord-Start frei ist.
   */
  override fun stop() {
    val latch = if (Looper.myLooper() == Looper.getMainLooper()) null else CountDownLatch(1)

    // Auf dem Haupt-Thread selbst kann nicht gewartet werden: dort wird nur eingereiht.
    post {
      stopInternal()
      // Counted down only after the recognizer is destroyed, so a waiting caller resumes once the
      // microphone is given up, or when the 300 ms limit runs out.
      latch?.countDown()
    }

    // Höchstens 300 ms warten — danach geht der Aufrufer weiter (nie dauerhaft blockieren).
    latch?.let { runCatching { it.await(300, TimeUnit.MILLISECONDS) } }
  }

  // Nur auf dem Haupt-Thread aufrufen. Idempotent.
  private fun stopInternal() {
    running = false
    restartScheduled = false
    fired = false
    // Each teardown call is wrapped on its own so that a throwing stopListening or cancel still
    // lets destroy run.
    recognizer?.let {
      runCatching { it.stopListening() }
      runCatching { it.cancel() }
      runCatching { it.destroy() }
    }
    recognizer = null
  }

  // Does the same teardown as stopInternal, but only posts it and never waits for the main thread.
  override fun close() {
    post {
      running = false
      restartScheduled = false
      fired = false
      recognizer?.let {
        runCatching { it.stopListening() }
        runCatching { it.cancel() }
        runCatching { it.destroy() }
      }
      recognizer = null
    }
  }

  private fun createRecognizer(): SpeechRecognizer {
    val engine =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
      } else {
        SpeechRecognizer.createSpeechRecognizer(context)
      }
    engine.setRecognitionListener(listener)
    return engine
  }

  private fun listen(engine: SpeechRecognizer?) {
    // Returns early once stop has cleared running or no recognizer exists, which makes a delayed
    // restart harmless after a stop.
    if (!running || engine == null) return
    val intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true) // für Sofort-Auslösung
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true) // → On-Device, lokal
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
      }
    // Start failures are reported through onFatal, and no restart is scheduled for them.
    runCatching { engine.startListening(intent) }
      .onFailure { onFatal(it.message ?: "Spracherkennung startet nicht") }
  }

  private fun scheduleRestart() {
    if (!running || restartScheduled) return
    restartScheduled = true
    // The flag is cleared before listen so that the next session end can schedule another restart;
    // with 350 ms, a speech timeout relaunches listening about 350 ms later.
    mainHandler.postDelayed({
      restartScheduled = false
      if (running) listen(recognizer)
    }, RESTART_DELAY_MS)
  }

  // Wertet Teil- wie Endergebnisse gegen die aktuell gesetzten Stichwörter aus — auslösen,
  // sobald [TriggerMatcher] einen Treffer liefert.
  private fun checkResults(bundle: Bundle?): Boolean {
    // A missing bundle or result list gives no hypotheses, so the method returns false.
    val hypotheses = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
    for (h in hypotheses) {
      // Hypotheses are tried in order, and the first one that matches decides the result.
      val matched = TriggerMatcher.match(h, triggers) ?: continue
      // Returning true even when already fired keeps onResults from scheduling a restart for a
      // session that has triggered.
      if (fired) return true // diese Session bereits ausgelöst
      fired = true
      onTrigger(matched)
      return true
    }
    return false
  }

  // isAvailable repeats the API-31 and on-device checks that start makes, so create returns null
  // exactly where start would return false.
  companion object {
    const val RESTART_DELAY_MS = 350L

    /**
     * `true`, wenn SpeechRecognizer hier lokal (On-Device) verfügbar ist — also das private
     * Wortlauschen läuft und keine Cloud-Erkennung nötig wäre.
     */
    fun isAvailable(context: Context): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false)

    /** null, wenn On-Device-Erkennung hier nicht verfügbar ist. */
    fun create(
      context: Context,
      onTrigger: (String) -> Unit,
      onFatal: (String) -> Unit = {},
    ): AndroidWakeRecognizer? =
      if (isAvailable(context)) AndroidWakeRecognizer(context, onTrigger, onFatal) else null
  }
}
