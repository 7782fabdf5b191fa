package ai.openclaw.companion.voice

import ai.openclaw.companion.CompanionApp
import ai.openclaw.companion.MainActivity
import ai.openclaw.companion.state.WakeWordEvent
import ai.openclaw.companion.network.GatewayClient
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The wake-word listener & realtime-session host (a foreground service of type `microphone`).
 *
 * Hands-free listening uses on-device speech recognition ([WakeRecognizer]) and falls back to an
 * acoustic detector: [PorcupineWakeWordDetector] when it is configured, otherwise
 * [KeywordWakeWordDetector], both fed from a [WakeMic].
 *
 * On a wake hit it starts the realtime voice session via [RealtimeClient]. Barge-in, ending the call
 * with the button or by going quiet, and falling back to wake-word listening are all managed here.
 */
class WakeWordService : Service() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest. IO suits the blocking
     * settings reads and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var detector: WakeWordDetector? = null
    private var wakeMic: WakeMic? = null
    private var client: RealtimeClient? = null
    /** The active realtime session is cleaned up by exactly one path. */
    private val callActive = AtomicBoolean(false)
    /** Whether the foreground service has been started; later calls only update the notification. */
    private val foregroundStarted = AtomicBoolean(false)
    /** Ends a call left open by silence. */
    private var idleWatchdog: Job? = null
    /**
     * The Unsubscribe for the active [client]'s state listener. Held so the service can drop the
     * listener before the client is released — otherwise a FAILED/STOPPED emitted mid-release
     * would re-enter the teardown against a half-torn-down session.
     */
    private var stateUnsubscribe: (() -> Unit)? = null
    /**
     * Starts from the last phrases read so the first notification has triggers before a fetch
     * completes.
     */
    @Volatile private var triggers: WakeTriggers = VoiceWakeReader.last
    /** Cached local wake phrase, refreshed in the background. */
    @Volatile private var localWakePhrase: String? = null
    /** Whether the mic-ownership gate observer has been registered. */
    private var gateObserved = false
    private var gateRemover: (() -> Unit)? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /** The active hands-free engine: on-device speech recognition, or the acoustic detector. */
    private var wakeRecognizer: WakeRecognizer? = null
    /** Builds the on-device recognizer; null uses [AndroidWakeRecognizer]. */
    internal var wakeRecognizerFactory: ((Context, (String) -> Unit, (String) -> Unit) -> WakeRecognizer)? = null
    /** The last realtime-session failure message; cleared when a new session starts. */
    @Volatile var sessionError: String? = null
        private set
    /** The error code belonging to [sessionError]. */
    @Volatile var sessionErrorCode: String? = null
        private set
    private val noiseDetector = NoiseSpikeDetector()
    /** Stricter thresholds for the recognizer's level stream. */
    private val recognizerNoiseDetector = NoiseSpikeDetector(8.5, 3.5, cooldownMs = 2000L)
    private var noiseConfirmJob: Job? = null
    /** Which recogniser path started the session, so release restores the SAME path (not always acoustic). */
    @Volatile private var engineBeforeCall = WakeEngine.NONE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running.set(true)
        instance = this
        createNotificationChannel()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // Not reference-counted, so the repeated acquire calls do not stack. One release in
            // onDestroy frees the lock however often it was acquired.
            setReferenceCounted(false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Ending a talk keeps the service alive and listening, unlike ACTION_STOP.
            ACTION_STOP_TALK -> { stopTalk(); return START_STICKY }
            ACTION_STOP -> {
                stopTalk()
                detector?.stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            // A sticky restart delivers a null intent, which is treated like START.
            null, ACTION_START -> {}   // START or a restart without an action: fall through → start listening
            else -> return START_STICKY
        }
        startListening()
        return START_STICKY
    }

    fun startListening() {
        // No engine is touched during a call. The realtime session owns the microphone until
        // stopTalk or recoverCall.
        if (callActive.get()) return
        // The service was started with startForegroundService, so it must reach the foreground
        // promptly. That is why this runs before the gate and engine checks.
        goForeground(readyText())
        ensureGateObserver()
        // Never arm the mic while the capture gate is paused.
        if (VoiceCaptureGate.paused) return
        // Already up with a live engine: don't rebuild it.
        if (wakeRecognizer != null && wakeEngine == WakeEngine.ON_DEVICE) { broadcastService(); return }
        // An acoustic engine needs both the detector and an open mic. Having only one of them
        // falls through to a full restart.
        if (detector != null && wakeMic != null) { wakeEngine = WakeEngine.ACOUSTIC; broadcastService(); return }

        loadLocalWakePhrase()
        // On-device speech recognition is the hands-free engine. An existing recognizer is restarted
        // first; if no recognizer can be started, fall back to the acoustic detector.
        val existingRecognizer = wakeRecognizer
        if (existingRecognizer != null) {
            // A thrown exception counts the same as a false return, and the recognizer is closed
            // and dropped.
            if (runCatching { existingRecognizer.start() }.getOrDefault(false)) {
                wakeEngine = WakeEngine.ON_DEVICE
                broadcastService()
                return
            }
            runCatching { existingRecognizer.close() }; wakeRecognizer = null
        }
        if (!startSpeechRecognition()) startAcousticListening()
    }

    /** Starts on-device speech recognition. Returns false if it couldn't be created or started. */
    private fun startSpeechRecognition(): Boolean {
        val factory = wakeRecognizerFactory ?: { ctx: Context, onTrigger: (String) -> Unit, onFatal: (String) -> Unit ->
            AndroidWakeRecognizer.create(ctx, onTrigger, onFatal)
        }
        val rec = runCatching {
            factory(
                this,
                { phrase -> onWakePhrase(phrase) },
                { reason -> onRecognizerFatal(reason) },
            )
        }.getOrNull() ?: return false
        rec.setTriggers(activeTriggers())
        rec.setOnLevel { db -> feedRecognizerLevel(db) }
        val started = runCatching {
            // The field is set before start() so a fatal callback fired inside start() finds this
            // recognizer and can close and clear it.
            wakeRecognizer = rec
            rec.start()
        }.getOrDefault(false)
        if (!started) { runCatching { rec.close() }; wakeRecognizer = null; return false }
        // If a callback during start() replaced wakeRecognizer, do not promote or overwrite the
        // replacement.
        if (wakeRecognizer !== rec) return true
        wakeEngine = WakeEngine.ON_DEVICE
        captureFailed.set(false); detectorFailed.set(false)
        // Each acquire restarts the WAKE_LOCK_TIMEOUT_MS timeout, so the lock lapses on its own
        // after ten minutes.
        wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        broadcastService()
        refreshTriggers()
        return true
    }

    /** The acoustic (Porcupine/keyword) hands-free fall-back. */
    private fun startAcousticListening() {
        // Idempotent: if the acoustic engine is ALREADY live, don't tear it down and rebuild it.
        if (detector != null && wakeMic != null) { wakeEngine = WakeEngine.ACOUSTIC; broadcastService(); return }
        val created = createDetector().apply {
            // The callback is attached before start() so no detection is lost.
            setOnDetected { wake -> onWakeWord(wake) }
        }
        // The detector must start before any microphone is opened for it.
        if (!created.start()) {
            detectorFailed.set(true)
            wakeEngine = WakeEngine.NONE
            goForeground("Wake Word nicht verfügbar")
            broadcastService()
            // A detector that failed to start is closed here, since it is never stored in the
            // field.
            created.close()
            return
        }
        detectorFailed.set(false)
        detector = created
        refreshTriggers()
        // Drive the detector from a mic capture.
        val mic = WakeMic(sampleRateHz = WAKE_SAMPLE_RATE_HZ) { samples, n ->
            created.acceptAudio(samples, n)
            feedNoiseDetector(samples, n)
        }
        if (!mic.start()) {
            created.close()
            // The field is cleared so the next attempt builds a fresh detector instead of reusing
            // one with no mic.
            detector = null
            captureFailed.set(true)
            wakeEngine = WakeEngine.NONE
            goForeground("Mikrofon nicht verfügbar")
            broadcastService()
            return
        }
        captureFailed.set(false)
        wakeMic = mic
        wakeEngine = WakeEngine.ACOUSTIC
        wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        broadcastService()
    }

    /** Subscribes once to the mic-ownership gate: a pause releases the wake mic, a resume re-arms it. */
    private fun ensureGateObserver() {
        // The flag is set before observe() so one instance subscribes once. onDestroy removes the
        // subscription.
        if (gateObserved) return
        gateObserved = true
        gateRemover = VoiceCaptureGate.observe { paused -> if (paused) releaseWakeMic() else resumeListening() }
    }

    private fun createDetector(): WakeWordDetector {
        // Porcupine is used only when isConfigured() says so. Otherwise the keyword detector is
        // built from the gateway phrases.
        val porcupineKey = System.getProperty("porcupine.key")
        val porcupine = PorcupineWakeWordDetector(porcupineKey)
        return if (porcupine.isConfigured) porcupine
        else KeywordWakeWordDetector(activeTriggers())
    }

    /** Re-reads the gateway's wake phrases and applies them. */
    private fun refreshTriggers() {
        scope.launch {
            // A failed or empty fetch keeps the previous triggers.
            val fresh = VoiceWakeReader.fetch(gatewayClientOrReconnect()) ?: return@launch
            triggers = fresh
            applyTriggers()
        }
    }

    /** Re-reads the trigger list so listening updates without a restart. */
    fun reloadTriggers() = refreshTriggers()

    private fun loadLocalWakePhrase() {
        scope.launch {
            val phrase = runCatching {
                (application as? CompanionApp)
                    ?.gatewayConnection?.companionSettings?.current()?.effectiveWakePhrase
            }.getOrNull()
            // A blank phrase is ignored, and an unchanged phrase does not reapply the trigger
            // list.
            if (!phrase.isNullOrBlank() && phrase != localWakePhrase) {
                localWakePhrase = phrase
                applyTriggers()
            }
        }
    }

    /**
     * Gateway phrases plus the local phrase, normalized, with blanks removed and duplicates after
     * normalizing kept once.
     */
    private fun activeTriggers(): List<String> =
        (triggers.phrases + listOfNotNull(localWakePhrase))
            .map(TriggerMatcher::normalize)
            .filter(String::isNotBlank)
            .distinct()

    /** Pushes the current trigger list into whichever detector's running and refreshes the notification. */
    private fun applyTriggers() {
        val active = activeTriggers()
        (detector as? KeywordWakeWordDetector)?.phrases = active
        wakeRecognizer?.setTriggers(active)
        // During a call the notification shows call status, so the ready text is not written over
        // it.
        if (!callActive.get()) goForeground(readyText())
    }

    private fun readyText(): String {
        // If every phrase normalizes to blank, the raw gateway phrases are shown instead.
        val phrases = activeTriggers().ifEmpty { triggers.phrases }
        return "Bereit — sag ${phrases.joinToString(" / ") { "\"$it\"" }}"
    }

    private fun onWakeWord(wake: WakeWord) {
        wakeEvents.tryEmit(WakeWordEvent(wake.phrase, wake.detectedAtMs))
        // The wake word itself is not forwarded as a transcript.
        startSession("")
    }

    private fun onWakePhrase(phrase: String) =
        onWakeWord(WakeWord(phrase = phrase, confidence = 1f, detectedAtMs = System.currentTimeMillis()))

    private fun onRecognizerFatal(message: String) {
        // Only close the recognizer and switch to the acoustic fallback; if a call is active, the
        // fallback is chosen when the call ends.
        runCatching { wakeRecognizer?.close() }
        wakeRecognizer = null
        wakeEngine = WakeEngine.NONE
        // Marks the on-device path as the one to retry. If a call is active, resumeListening
        // rebuilds it when the call ends instead of going straight to acoustic.
        engineBeforeCall = WakeEngine.ON_DEVICE
        // Outside a call the acoustic fall-back starts at once, so nothing is left to restore and
        // the marker is cleared.
        if (!callActive.get()) { startAcousticListening(); engineBeforeCall = WakeEngine.NONE }
    }

    /**
     * Builds the talk [RealtimeClient] and starts the realtime session. Wake-audio capture
     * is paused for the duration; [stopTalk] (or a FAILED/STOPPED) restores it.
     */
    fun startSession(transcript: String = ""): Boolean {
        // A pending noise confirmation must not fire into the new session.
        noiseConfirmJob?.cancel(); noiseConfirmJob = null
        // A wake hit during a live call lands here too. The compare-and-set lets only the first
        // caller open a session, and later callers get true without a second session being built.
        if (!callActive.compareAndSet(false, true)) return true
        sessionError = null
        sessionErrorCode = null
        // Stop any local playback before the session starts.
        runCatching { getSpeechPlayer().stop() }
        broadcastState(RealtimeState.CONNECTING)
        goForeground("Ich höre zu …", showEndTalk = false)
        // Release the wake source before the realtime session opens the microphone.
        releaseWakeMic()

        scope.launch {
            // No gateway ends the attempt through recoverCall, which resets the call flag and
            // reopens the wake source.
            val gateway = gatewayClientOrReconnect() ?: return@launch failSession("Gateway nicht verbunden", "NOT_CONNECTED")
            // Talk stopped while the gateway was being reached: no session is opened.
            if (!callActive.get()) return@launch
            val session = RealtimeClient(
                gateway = gateway,
                scope = scope,
                config = RealtimeClient.Config(sessionKey = sessionKeyOrNull(), bargeInEnabled = interruptEnabled()),
            )
            client = session
            stateUnsubscribe = session.onStateChanged { state ->
                when (state) {
                    // Only a failure is an error; STOPPED ends the call normally.
                    RealtimeState.FAILED -> recoverCall(session.getLastError() ?: "Realtime-Session fehlgeschlagen")
                    RealtimeState.STOPPED -> recoverCall(null)
                    else -> {
                        broadcastState(state)
                        // Only non-terminal states update the notification here. FAILED and
                        // STOPPED go through recoverCall.
                        updateNotificationFor(state)
                        // Every LISTENING restarts the idle countdown.
                        if (state == RealtimeState.LISTENING) armIdleWatchdog()
                    }
                }
            }
            session.onResponse { text -> broadcastTranscript(TalkEvent.Role.ASSISTANT, text) }
            session.onTranscript {
                broadcastTranscript(TalkEvent.Role.USER, it)
                armIdleWatchdog()
            }
            session.onBargeIn { broadcastBargeIn() }
            // A null result means the session did not open. Its FAILED has ended the call through
            // the state listener already; otherwise failSession detaches the listener, releases the
            // client, clears the call flag and resumes listening.
            if (session.startSession() == null) {
                val message = session.getLastError() ?: "Session fehlgeschlagen"
                if (client === session) failSession(message, errorCodeOf(message))
            } else if (transcript.isNotBlank()) {
                armIdleWatchdog()
            }
        }
        return true
    }

    private fun failSession(message: String, code: String) = recoverCall(message, code)

    private fun recoverCall(error: String?, code: String? = error?.let(::errorCodeOf)) {
        // Only the caller that flips true→false owns the teardown, but cleanup below runs for
        // every caller so a late FAILED still detaches listeners.
        val owned = callActive.compareAndSet(true, false)
        error?.let { sessionError = it; sessionErrorCode = code }
        // Detach the watchdog and state listener before the client is released.
        idleWatchdog?.cancel(); idleWatchdog = null
        stateUnsubscribe?.invoke(); stateUnsubscribe = null
        val session = client; client = null
        // Release is launched rather than run inline, since this can run on the client's own state
        // callback.
        session?.let { scope.launch { it.release() } }
        // The error extra reads "<code> <message>", e.g. "NOT_CONNECTED Gateway nicht verbunden";
        // with no code the prefix is "FAILED".
        if (error != null) broadcastState(RealtimeState.FAILED, "${code ?: "FAILED"} $error")
        else broadcastState(RealtimeState.STOPPED)
        // After a failure, resume listening even if no call was owned.
        if (owned || error != null) resumeListening()
    }

    /**
     * Mirrors the state listener's mapping, except that LISTENING only arms the watchdog and
     * nothing is broadcast.
     */
    internal fun handleRealtimeStateForTest(state: RealtimeState, error: String? = null) {
        when (state) {
            RealtimeState.FAILED -> recoverCall(error ?: "Realtime-Session fehlgeschlagen")
            RealtimeState.STOPPED -> recoverCall(null)
            RealtimeState.LISTENING -> armIdleWatchdog()
            else -> Unit
        }
    }

    internal fun isCallActiveForTest(): Boolean = callActive.get()

    internal fun markCallActiveForTest() {
        callActive.set(true)
    }

    /** Suspend-scoped [GatewayClient] accessor — avoids blocking a caller's thread. */
    suspend fun withGatewayClient(action: suspend (GatewayClient) -> Unit) {
        val client = gatewayClientOrReconnect() ?: return
        action(client)
    }

    /**
     * Requests synthesized audio for [text] from the gateway, then plays it as one local turn.
     * Returns false if there is no gateway or either step fails.
     */
    suspend fun speak(text: String): Boolean {
        val gateway = gatewayClientOrReconnect() ?: return false
        val audio = runCatching { gateway.speakAudio(text, sessionKeyOrNull()) }.getOrNull() ?: return false
        return runCatching { getSpeechPlayer().play(audio) }.getOrDefault(false)
    }

    private fun getSpeechPlayer(): SpeechPlayer =
        (application as? CompanionApp)?.speechPlayer ?: NoopSpeechPlayer

    val sessionState: StateFlow<RealtimeState>
        get() = _sessionState

    /** Playback frames dropped by the active session, or 0 without one. */
    val playbackDropped: Long
        get() = runCatching { client?.stats()?.framesDropped?.get() ?: 0L }.getOrDefault(0L)

    fun stopTalk() {
        if (!callActive.compareAndSet(true, false)) {
            // No call to end; still restore the foreground notification and the wake-word source.
            resumeListening(); return
        }
        // Re-entrancy guard: mark the session finished right away, and detach the state listener so
        // it cannot re-enter the teardown (on FAILED/STOPPED) while we are tearing the client down.
        idleWatchdog?.cancel(); idleWatchdog = null
        stateUnsubscribe?.invoke(); stateUnsubscribe = null
        val session = client; client = null
        // Tear down on the same coroutine scope so the client release and the wake-word restore are
        // ordered: the wake-word mic must not reopen while the client is still shutting down.
        scope.launch {
            session?.release()
            broadcastState(RealtimeState.STOPPED)
            resumeListening()
        }
    }

    /**
     * (Re-)opens the wake-word source after a session ends. It remembers WHICH recogniser path was in
     * use (engineBeforeCall), so an ON_DEVICE session resumes ON_DEVICE instead of defaulting to the
     * acoustic fall-back.
     */
    private fun resumeListening() {
        goForeground(readyText())
        // Never reopen a wake microphone while a call is active.
        if (callActive.get()) return
        val rec = wakeRecognizer
        if (rec != null) {
            if (runCatching { rec.start() }.getOrElse { false }) {
                wakeEngine = WakeEngine.ON_DEVICE; broadcastService(); return
            }
            // The recognizer could not restart; rebuild the on-device path below.
            runCatching { rec.close() }; wakeRecognizer = null
            // Recording ON_DEVICE lets the engineBeforeCall branch below rebuild speech
            // recognition when no acoustic detector exists.
            engineBeforeCall = WakeEngine.ON_DEVICE
        }
        // releaseWakeMic keeps the detector and its loaded model, so only the microphone has to be
        // reopened here.
        if (detector != null) {
            if (wakeMic == null) {
                val created = WakeMic(sampleRateHz = WAKE_SAMPLE_RATE_HZ) { samples, n ->
                    detector?.acceptAudio(samples, n)
                    feedNoiseDetector(samples, n)
                }
                if (created.start()) {
                    wakeMic = created
                    captureFailed.set(false)
                    wakeEngine = WakeEngine.ACOUSTIC
                    broadcastService()
                } else {
                    captureFailed.set(true)
                    wakeEngine = WakeEngine.NONE
                }
            } else {
                wakeEngine = WakeEngine.ACOUSTIC
                broadcastService()
            }
            (detector as? KeywordWakeWordDetector)?.reset()
            engineBeforeCall = WakeEngine.NONE
            return
        }
        when (engineBeforeCall) {
            WakeEngine.ON_DEVICE -> { if (!startSpeechRecognition()) startAcousticListening(); engineBeforeCall = WakeEngine.NONE }
            WakeEngine.ACOUSTIC  -> { startAcousticListening(); engineBeforeCall = WakeEngine.NONE }
            WakeEngine.NONE -> {}
        }
    }

    /** Ends a call that stayed idle for [IDLE_TIMEOUT_MS] instead of keeping it open forever. */
    private fun armIdleWatchdog() {
        // Only one watchdog exists. Each transcript pushes the deadline back to IDLE_TIMEOUT_MS
        // (45 s) from then.
        idleWatchdog?.cancel()
        idleWatchdog = scope.launch {
            delay(IDLE_TIMEOUT_MS)
            if (callActive.get()) stopTalk()
        }
    }

    private fun releaseWakeMic() {
        // The field is only overwritten while an engine is live. A second release, such as a gate
        // pause during a call, cannot reset the remembered engine to NONE.
        if (wakeEngine != WakeEngine.NONE) engineBeforeCall = wakeEngine
        runCatching { wakeRecognizer?.stop() }
        wakeMic?.release(); wakeMic = null
        (detector as? KeywordWakeWordDetector)?.reset()
        // Keep [detector] (and its loaded model) for reuse.
        wakeEngine = WakeEngine.NONE
    }

    /** The live, CONNECTED gateway client — or one (re)established here from the saved setup. Null if neither. */
    private fun gatewayClientOrReconnect(): GatewayClient? {
        val connection = (application as? CompanionApp)?.gatewayConnection ?: return null
        // An existing client is the coordinator's, which connects it: it is used once connected
        // and never replaced, so one still connecting is not cut off. Only without any client is
        // the last setup retried, and any exception gives null.
        connection.client?.let { return if (it.isConnected) it else null }
        return runCatching { connection.reconnectLast() }.getOrNull()
    }

    /** The persisted session key (blocking the calling thread briefly). */
    private fun sessionKeyOrNull(): String? {
        val connection = (application as? CompanionApp)?.gatewayConnection ?: return null
        // This blocks the calling thread. startSession calls it from the IO scope. Any failure
        // yields no key.
        return runCatching { runBlocking { connection.companionSettings?.current()?.sessionKey } }.getOrNull()
    }

    private fun interruptEnabled(): Boolean {
        val connection = (application as? CompanionApp)?.gatewayConnection ?: return true
        // Interrupts default to on when there is no connection or setting, or when reading fails.
        return runCatching { runBlocking { connection.companionSettings?.current()?.interruptEnabled ?: true } }
            .getOrDefault(true)
    }

    // ---- Foreground notification ----

    /** Posts/updates the single live notification and ensures the service is foreground. The first call
     *  starts the foreground service; subsequent calls just update the existing notification. */
    private fun goForeground(status: String, showEndTalk: Boolean = false) {
        val notification = buildNotification(status, showEndTalk = showEndTalk)
        when {
            // Only the first call promotes the service to foreground. Later calls reuse
            // NOTIFICATION_ID to update the same notification.
            foregroundStarted.compareAndSet(false, true) ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30+ the microphone type is passed so the service may capture audio
                    // while in the foreground.
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else startForeground(NOTIFICATION_ID, notification)
            else -> notificationManager()?.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * By default the end-call action follows whether a call is active.
     */
    private fun buildNotification(status: String, ongoing: Boolean = true, showEndTalk: Boolean = callActive.get()): Notification {
        // Request codes 0 and 1 keep this and the end-call PendingIntent apart. FLAG_IMMUTABLE is
        // required on API 31+.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("OpenClaw Companion").setContentText(status)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(ongoing).setOnlyAlertOnce(true).setContentIntent(openApp)
        if (showEndTalk) {
            // While a conversation is active, let the user end it from the notification.
            val stop = PendingIntent.getService(
                this, 1, Intent(this, WakeWordService::class.java).setAction(ACTION_STOP_TALK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notification.addAction(Notification.Action.Builder(null, "Gespräch beenden", stop).build())
        }
        return notification.build()
    }

    private fun updateNotificationFor(state: RealtimeState) {
        val text = when (state) {
            RealtimeState.CONNECTING -> "Verbinde …"
            RealtimeState.LISTENING -> "Ich höre zu"
            RealtimeState.THINKING -> "Denke nach …"
            RealtimeState.SPEAKING -> "Spreche …"
            RealtimeState.FAILED -> "Fehler — zurück zu Wake Word"
            RealtimeState.STOPPED -> "Gespräch beendet"
            RealtimeState.IDLE -> "Bereit"
        }
        // The end-call action appears only for these in-call states.
        val active = state in setOf(
            RealtimeState.CONNECTING,
            RealtimeState.LISTENING,
            RealtimeState.THINKING,
            RealtimeState.SPEAKING,
        )
        // The end-call action is shown only while a call is live.
        goForeground(text, showEndTalk = active)
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    private fun createNotificationChannel() {
        // Low importance, with no sound, vibration or badge, keeps the persistent status
        // notification quiet.
        val channel = NotificationChannel(CHANNEL_ID, "Sprachassistent", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "Zeigt an, wann der Companion zuhört"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
        notificationManager()?.createNotificationChannel(channel)
    }

    /** Publishes the live session state to [lastSessionState] and as a package-local broadcast. */
    private fun broadcastState(state: RealtimeState, error: String? = null) {
        // The StateFlow is set before the broadcast, so a receiver reading lastSessionState sees
        // the new value.
        _sessionState.value = state
        sendBroadcast(
            Intent(BROADCAST_STATE).setPackage(packageName).putExtra(EXTRA_STATE, state.name).apply {
                if (error != null) putExtra(EXTRA_ERROR, error)
            },
        )
    }

    private fun feedRecognizerLevel(db: Float) {
        // The detector is reset during a call or a pause so its baseline does not carry stale
        // levels.
        if (callActive.get() || VoiceCaptureGate.paused) { recognizerNoiseDetector.reset(); return }
        if (!recognizerNoiseDetector.accept(db.toDouble(), SystemClock.uptimeMillis())) return
        // Report the spike only if it is still valid after a short confirmation delay.
        noiseConfirmJob?.cancel()
        // A newer spike replaces a pending one, so at most one report goes out per
        // NOISE_CONFIRM_DELAY_MS. startSession also cancels it.
        noiseConfirmJob = scope.launch {
            delay(NOISE_CONFIRM_DELAY_MS)
            if (!callActive.get() && !VoiceCaptureGate.paused) sendBroadcast(Intent(BROADCAST_NOISE).setPackage(packageName))
        }
    }

    private fun feedNoiseDetector(samples: ShortArray, n: Int) {
        // No noise accounting during a call or while the capture gate is paused.
        if (callActive.get() || VoiceCaptureGate.paused) { noiseDetector.reset(); return }
        // The RMS of the first n samples is converted to dBFS before being checked for a spike.
        if (noiseDetector.accept(PcmFormat.dbFs(PcmFormat.rms(samples, n)), SystemClock.uptimeMillis())) {
            sendBroadcast(Intent(BROADCAST_NOISE).setPackage(packageName))
        }
    }

    private fun broadcastBargeIn() = sendBroadcast(Intent(BROADCAST_BARGE_IN).setPackage(packageName))

    private fun broadcastTranscript(role: TalkEvent.Role, text: String) {
        // Prefer the in-process sink; fall back to the package-local broadcast.
        if (VoiceTranscriptSink.emit(role.name, text)) return
        sendBroadcast(Intent(BROADCAST_TRANSCRIPT).setPackage(packageName).putExtra(EXTRA_ROLE, role.name).putExtra(EXTRA_TEXT, text))
    }

    private fun broadcastService() {
        sendBroadcast(
            Intent(BROADCAST_SERVICE).setPackage(packageName)
                .putExtra(EXTRA_RUNNING, true)
                // captureFailed (mic couldn't open) and detectorFailed (engine didn't start) both
                // downgrade "listening" to a failure.
                .putExtra(EXTRA_CAPTURE_OK, !captureFailed.get() && !detectorFailed.get())
                .putExtra(EXTRA_TRIGGERS, ArrayList(triggers.phrases) as Serializable),
        )
    }

    override fun onDestroy() {
        // Clear the instance and the running flags first: the service is dying whether it was
        // listening or not.
        if (instance === this) instance = null
        running.set(false)
        detectorFailed.set(false)
        captureFailed.set(false)
        idleWatchdog?.cancel()
        // Detach the state listener before tearing down the session.
        stateUnsubscribe?.invoke()
        gateRemover?.invoke(); gateRemover = null
        // releaseWakeMic may record engineBeforeCall; the next step resets it because no resume
        // follows.
        releaseWakeMic()
        runCatching { wakeRecognizer?.close() }; wakeRecognizer = null
        engineBeforeCall = WakeEngine.NONE
        detector?.close(); detector = null
        val session = client; client = null
        if (session != null) {
            // This blocks the main thread until stopSession returns. A failure there is ignored so
            // release() still runs.
            runCatching { runBlocking { session.stopSession() } }
            session.release()
        }
        callActive.set(false)
        sessionError = null
        sessionErrorCode = null
        _sessionState.value = RealtimeState.IDLE
        // Releasing a wake lock that is no longer held throws, for example after the timeout has
        // expired, so the call is wrapped.
        runCatching { wakeLock?.release() }
        // Cancelling the scope drops pending watchdog, noise-confirm and release coroutines. It
        // runs after all direct teardown above.
        scope.cancel()
        running.set(false)
        super.onDestroy()
    }

    internal fun errorCodeOf(message: String): String {
        // The list order decides ties, because the first contained code wins. "TIMEOUT -32000"
        // gives "TIMEOUT", and "-32601 method not found" gives "-32601". The match is
        // case-sensitive.
        val linked = listOf("NOT_CONNECTED", "FORBIDDEN", "UNAUTHORIZED", "UNAVAILABLE", "TIMEOUT", "-32601", "-32602", "-32603", "-32000").firstOrNull(message::contains)
        if (linked != null) return linked
        // The fall-back takes the first run of four or five digits with an optional minus. "status
        // 1006" gives "1006", "123456" gives "12345", and "503" gives "FAILED".
        return Regex("""-?\d{4,5}""").find(message)?.value ?: "FAILED"
    }

    companion object {
        /** Every wake hit, for the behaviour engine (CompanionApp hands it to the coordinator). */
        val wakeEvents = MutableSharedFlow<WakeWordEvent>(extraBufferCapacity = 8)

        const val CHANNEL_ID = "companion_voice"
        const val NOTIFICATION_ID = 1001
        const val WAKE_SAMPLE_RATE_HZ = 16_000
        const val WAKE_LOCK_TAG = "OpenClawCompanion:wake"
        /**
         * 10 × 60 × 1000 = 600 000 ms, i.e. ten minutes.
         */
        const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L
        // Idle time after which an active call is ended.
        const val IDLE_TIMEOUT_MS = 45_000L

        // Delay before a recognizer-level noise spike is reported.
        const val NOISE_CONFIRM_DELAY_MS = 1200L

        const val ACTION_START = "ai.openclaw.companion.voice.START"
        const val ACTION_STOP = "ai.openclaw.companion.voice.STOP"
        const val ACTION_STOP_TALK = "ai.openclaw.companion.voice.STOP_TALK"

        /** How the UI learns the live session state: action=[BROADCAST_STATE], extras [EXTRA_STATE] and [EXTRA_ERROR]. */
        const val BROADCAST_STATE = "ai.openclaw.companion.voice.session"
        /** Broadcast when the realtime session reports a barge-in. */
        const val BROADCAST_BARGE_IN = "ai.openclaw.companion.voice.barge_in"
        /** Service lifecycle: [EXTRA_RUNNING] (bool), [EXTRA_CAPTURE_OK] (bool) and [EXTRA_TRIGGERS]. */
        const val BROADCAST_SERVICE = "ai.openclaw.companion.voice.service"
        /** Streamed transcript: extras [EXTRA_ROLE] ("USER"/"ASSISTANT") and [EXTRA_TEXT]. */
        const val BROADCAST_TRANSCRIPT = "ai.openclaw.companion.voice.transcript"
        /** Background-detected noise spike. Restricted to this package. */
        const val BROADCAST_NOISE = "ai.openclaw.companion.voice.noise"

        const val EXTRA_STATE = "state"
        const val EXTRA_ERROR = "error"
        const val EXTRA_TEXT = "text"
        const val EXTRA_ROLE = "role"
        const val EXTRA_RUNNING = "running"
        const val EXTRA_CAPTURE_OK = "capture_ok"
        const val EXTRA_TRIGGERS = "triggers"

        /**
         * Why the last wake-word start failed. [Context.startForegroundService] can throw an
         * [IllegalStateException] (`ForegroundServiceStartNotAllowedException` on API 31+) when a
         * background start isn't allowed.
         */
        @Volatile var lastStartError: Throwable? = null
            internal set
        val isRunning = AtomicBoolean(false)

        /**
         * This is the same object as isRunning, so setting either one updates both.
         */
        private val running: AtomicBoolean = isRunning

        /** The live service instance, or null while the service isn't running. */
        @Volatile
        var instance: WakeWordService? = null
            private set

        /** The live voice-session state. */
        private val _sessionState = MutableStateFlow(RealtimeState.IDLE)
        val lastSessionState: StateFlow<RealtimeState> = _sessionState.asStateFlow()

        /** Set when the wake-word detector fails to start. */
        val detectorFailed = AtomicBoolean(false)

        /** Set when the wake-word capture couldn't open the mic. Surfaced to the UI so "the
         * service is up" is never shown when the assistant can't actually hear. Cleared on success. */
        val captureFailed = AtomicBoolean(false)

        /** The engine currently listening for the wake word — [WakeEngine.ON_DEVICE] (speech
         * recognition), [WakeEngine.ACOUSTIC] (the Porcupine/keyword detector), or [WakeEngine.NONE]. */
        @Volatile var wakeEngine = WakeEngine.NONE
            private set

        /** True while the wake-word service is up AND the assistant can actually hear (mic + detector
         * healthy), so a failed capture can't masquerade as listening. */
        val isListening: Boolean get() = isRunning.get() && !captureFailed.get() && !detectorFailed.get()

        fun start(context: Context) {
            val intent = Intent(context, WakeWordService::class.java)
                .setAction(ACTION_START)
            // Only IllegalStateException is caught and recorded. lastStartError is not cleared
            // here on success.
            try {
                context.startForegroundService(intent)
            } catch (error: IllegalStateException) {
                // Record the refusal so the cause stays observable.
                lastStartError = error
            }
        }
        fun stop(context: Context) {
            // Started as a foreground service so the service can run its idempotent stop handling.
            val intent = Intent(context, WakeWordService::class.java).setAction(ACTION_STOP)
            // Stop is sent as a foreground-service start, and any exception from that call is
            // ignored.
            runCatching { context.startForegroundService(intent) }
        }
    }
}
