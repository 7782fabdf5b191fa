package ai.openclaw.companion

import ai.openclaw.companion.camera.CameraPermission
import ai.openclaw.companion.camera.CameraService
import ai.openclaw.companion.camera.FaceDetectionResult
import ai.openclaw.companion.camera.GazeTarget
import ai.openclaw.companion.camera.SittingDetector
import ai.openclaw.companion.network.BackoffPolicy
import ai.openclaw.companion.network.ConnectionState
import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.network.GatewayConnection
import ai.openclaw.companion.network.PairingManager
import ai.openclaw.companion.state.AutonomyConfig
import ai.openclaw.companion.state.BehaviorConfig
import ai.openclaw.companion.state.CompanionAutonomy
import ai.openclaw.companion.state.CompanionHealth
import ai.openclaw.companion.state.CompanionSettings
import ai.openclaw.companion.state.CompanionSnapshot
import ai.openclaw.companion.state.CompanionState
import ai.openclaw.companion.state.FaceStateMapper
import ai.openclaw.companion.state.HintCategory
import ai.openclaw.companion.state.MoodPolicy
import ai.openclaw.companion.state.MoodSignals
import ai.openclaw.companion.state.ReconnectMode
import ai.openclaw.companion.state.Ritual
import ai.openclaw.companion.state.RitualLedger
import ai.openclaw.companion.state.SettingsRepository
import ai.openclaw.companion.state.UtteranceRouter
import ai.openclaw.companion.state.WakeWordEvent
import ai.openclaw.companion.voice.AgentAnswer
import ai.openclaw.companion.voice.MicrophonePermission
import ai.openclaw.companion.voice.NoopSpeechPlayer
import ai.openclaw.companion.voice.RealtimeState
import ai.openclaw.companion.voice.SpeechPlayer
import ai.openclaw.companion.voice.SpokenAudio
import ai.openclaw.companion.voice.UtteranceCapture
import ai.openclaw.companion.voice.VoiceAnswerClient
import ai.openclaw.companion.voice.VoiceServiceBridge
import ai.openclaw.companion.voice.VoiceStatus
import ai.openclaw.companion.voice.VoiceTranscriptSink
import ai.openclaw.companion.voice.VoiceWakeReader
import ai.openclaw.companion.voice.WakeServiceBridge
import ai.openclaw.companion.voice.WakeServiceIssue
import ai.openclaw.companion.voice.WakeServiceStart
import ai.openclaw.companion.voice.WakeTriggers
import ai.openclaw.companion.voice.WakeWordService
import ai.openclaw.companion.widgets.RpcWidgetGateway
import ai.openclaw.companion.widgets.ServiceCapture
import ai.openclaw.companion.widgets.WidgetDataSource

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.ProcessLifecycleOwner

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Long-lived coordinator kept outside the Activity. It owns the gateway
 * connection, the autonomy engine, the wake-word service and the camera
 * monitors. User utterances funnel through [UtteranceRouter].
 */
class CompanionCoordinator(
    context: Context,
    private val connection: GatewayConnection,
    private val wakeWordFlow: () -> Flow<WakeWordEvent>? = { null },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val voiceService: VoiceServiceBridge = WakeServiceBridge(
        serviceProvider = { WakeWordService.instance },
        fallbackClient = { connection.client },
    ),
    private val speechPlayer: SpeechPlayer =
        (context.applicationContext as? CompanionApp)?.speechPlayer ?: NoopSpeechPlayer,
) {
    private val appContext = context.applicationContext

    // Main.immediate runs state updates inline when already on the main thread. SupervisorJob
    // keeps one failed child from cancelling its siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Blocking work such as gateway calls and the health poll runs here, with its own supervisor.
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val settingsRepository: SettingsRepository = connection.companionSettings

    // Widget and local tool source.
    val widgetSource: WidgetDataSource = RpcWidgetGateway(
        clientProvider = { connection.client },
        sessionKey = { cachedSettings.sessionKey },
        weatherLocation = { deviceCity().orEmpty() },
        speechPlayer = speechPlayer,
    )

    /**
     * One-shot utterance capture streamed to the gateway; resolves with
     * the capture result.
     */
    val utteranceCapture = UtteranceCapture(
        context = appContext,
        scope = io,
        clientProvider = { connection.client },
        sessionKey = { cachedSettings.sessionKey },
    )

    /** Capture provider backed by [camera]. */
    val cameraCapture: ServiceCapture by lazy {
        ServiceCapture(camera)
    }

    /** Detects the user standing up from in front of the camera. */
    private val sitting = SittingDetector()

    var autonomy: CompanionAutonomy? = null
        private set

    /** Rituals spoken so far; kept over stop and start, so a ritual done today is not repeated. */
    private val ritualLedger = RitualLedger()

    // region internal state

    private val _settings = MutableStateFlow(CompanionSettings())
    val settings: StateFlow<CompanionSettings> = _settings.asStateFlow()

    private val _health = MutableStateFlow(CompanionHealth())
    val health: StateFlow<CompanionHealth> = _health.asStateFlow()

    private val _moodSignals = MutableStateFlow(MoodSignals())

    private val interactionTimestamps = mutableListOf<Long>()

    private val interactionLock = Any()

    private val _voiceState = MutableStateFlow(RealtimeState.IDLE)
    val voiceState: StateFlow<RealtimeState> = _voiceState.asStateFlow()
    private val _explanation = MutableStateFlow<String?>(null)
    val explanation: StateFlow<String?> = _explanation.asStateFlow()

    private val _voiceIssue = MutableStateFlow<WakeServiceIssue?>(null)
    val voiceIssue: StateFlow<WakeServiceIssue?> = _voiceIssue.asStateFlow()
    private val _voiceListening = MutableStateFlow(false)
    val voiceListening: StateFlow<Boolean> = _voiceListening.asStateFlow()

    /** Last user utterance text. */
    private val _lastUtterance = MutableStateFlow<String?>(null)
    val lastUtterance: StateFlow<String?> = _lastUtterance.asStateFlow()
    private val _utteranceTick = MutableStateFlow(0)
    val utteranceTick: StateFlow<Int> = _utteranceTick.asStateFlow()
    /** Bumps on each noise broadcast from the voice service. */
    private val _noiseTick = MutableStateFlow(0)
    val noiseTick: StateFlow<Int> = _noiseTick.asStateFlow()
    /** Bumps on each barge-in broadcast from the voice service. */
    private val _bargeInTick = MutableStateFlow(0)
    val bargeInTick: StateFlow<Int> = _bargeInTick.asStateFlow()

    // Until the first refresh, the chip assumes the wake word is enabled and no microphone
    // permission.
    private val _voiceStatus = MutableStateFlow(
        VoiceStatus.resolve(wakeEnabled = true, micGranted = false, listening = false),
    )
    val voiceStatus: StateFlow<VoiceStatus> = _voiceStatus.asStateFlow()

    private val _answerPending = MutableStateFlow(false)
    private val _answerError = MutableStateFlow<String?>(null)
    private val _answered = MutableStateFlow(false)
    /** Latest realtime call state; answers are not requested while a call is active. */
    private val _callState = MutableStateFlow(RealtimeState.IDLE)
    /** Last session error code, shown on the voice status chip. */
    private val _sessionError = MutableStateFlow<String?>(null)
    /** Playback-dropped counter reported by the voice service. */
    private val _playbackDropped = MutableStateFlow(0L)
    private val _triggers = MutableStateFlow(VoiceWakeReader.last)
    val triggers: StateFlow<WakeTriggers>
        get() = _triggers.asStateFlow()

    private val answerClient = VoiceAnswerClient(
        { connection.client },
        { cachedSettings.sessionKey.takeIf { it.isNotBlank() } },
    )

    // Replaceable so the answer path can run without a gateway.
    internal var askAgent: suspend (String) -> AgentAnswer = { answerClient.ask(it) }

    /** Camera service, created on first use by [cameraFactory]. */
    private val _camera: CameraService by lazy {
        // The factory is read on first access to camera, so cameraFactory must be replaced before
        // anything touches camera. stop() and close() touch it too.
        cameraFactory()
    }

    val camera: CameraService
        get() = _camera

    internal var cameraFactory: () -> CameraService = { CameraService(appContext) }

    // Replaceable so starting a session can run without the voice service.
    internal var startRealtimeSession: (String) -> Boolean = { transcript ->
        voiceService.startSession(transcript)
    }

    private val _snapshotRelay = MutableStateFlow(CompanionSnapshot())

    private val jobs = mutableListOf<Job>()

    // Volatile because providers and io coroutines read it off the main thread.
    @Volatile
    private var cachedSettings: CompanionSettings = CompanionSettings()

    // While no autonomy exists this returns a shared constant flow. Callers that keep the returned
    // flow do not follow a later engine; faceState uses _snapshotRelay for that reason.
    val snapshot: StateFlow<CompanionSnapshot>
        get() = autonomy?.engine?.snapshot ?: NoSnapshot

    /** Final face-state value — the UI renders it as-is. */
    val faceState = combine(
        _health,
        _snapshotRelay,
        _settings,
        _moodSignals,
    ) { health, snap, settings, signals ->
        val hint = if (settings.moodsEnabled) {
            MoodPolicy.resolve(snap.mood, signals)
        } else {
            snap.mood
        }
        // _voiceState is read, not combined. A voice-state change alone does not recompute the
        // face; it shows up on the next health, snapshot, settings or mood emission.
        FaceStateMapper.map(snap, health, speakingNow = _voiceState.value == RealtimeState.SPEAKING, moodHint = hint)
    }.stateIn(scope, SharingStarted.Eagerly, FaceStateMapper.map(CompanionSnapshot(), CompanionHealth()))
    /** Latest gaze target from face detection. */
    @Volatile
    var lastGaze: GazeTarget = GazeTarget.CENTER
        private set

    /** Whether the last face detection tracked a face. */
    @Volatile
    var gazeAvailable: Boolean = false
        private set

    /** Clock time of the last detected stand-up. */
    @Volatile
    var lastStandUpAt: Long = 0L
        private set

    internal var startWakeService: (Boolean) -> WakeServiceStart = { enabled ->
        MicrophonePermission.startServiceIfAllowed(appContext, enabled)
    }

    @Volatile
    internal var lastWakeStart: WakeServiceStart = WakeServiceStart(started = false, issue = null)
        private set

    // endregion

    @Volatile
    private var taskFailedUntil: Long = 0L
    private var settingsJob: Job? = null
    private var snapshotJob: Job? = null
    private var moodTicker: Job? = null
    // Last ready state observed on the attached client.
    @Volatile private var lastClientReady = false

    /** Whether [start] is newer than [stop] — guards idempotent start/stop. */
    private var started = false

    // Reports listening only while the wake word is enabled in settings, whatever the service
    // says.
    fun isListening(): Boolean = cachedSettings.wakeWordEnabled && WakeWordService.isListening

    fun start() {
        if (started) return
        started = true
        refreshMoodSignals()
        moodTicker = scope.launch {
            while (isActive) {
                delay(MOOD_TICK_MS)
                refreshMoodSignals()
                // The night range begins as time passes, not only when the settings change.
                val s = cachedSettings
                autonomy?.onNightModeChanged(s.nightModeEnabled && s.isNightTime(minuteOfDay()))
            }
        }
        // When start() runs on the main thread, Main.immediate can apply the first settings before
        // buildAutonomy() runs. At that point every autonomy?. call in applySettings is a no-op,
        // and buildAutonomy reads cachedSettings itself.
        settingsJob = scope.launch {
            settingsRepository.settings.collect { new ->
                applySettings(new)
            }
        }
        // Must come before bindBehaviour(), which returns early while autonomy is null.
        buildAutonomy()
        observeVoiceService()
        // A throwing reconnect is treated as no client, so start() carries on and
        // attachClient(null) marks health disconnected.
        val client = connection.client ?: runCatching { connection.reconnectLast() }.getOrNull()
        attachClient(client)
        bindBehaviour()
        registerVoiceReceiver()
        startCameraIfAllowed()
        startWakeServiceIfEnabled()
        jobs += io.launch {
            while (isActive) {
                refreshHealth()
                if (cachedSettings.wakeWordEnabled &&
                    lastWakeStart.issue == WakeServiceIssue.PermissionMissing
                ) {
                    // Retries the wake service once the microphone permission appears, but only
                    // while the last start failed for missing permission.
                    if (MicrophonePermission.isGranted(appContext)) {
                        startWakeServiceIfEnabled()
                    }
                }
                refreshVoiceAvailability()
                delay(HEALTH_POLL_MS)
            }
        }
    }

    /**
     * Tears down the listeners, camera and autonomy engine and resets the
     * voice state; idempotent.
     */
    fun stop() {
        // Scopes stay alive, so start() can run again after stop(); only close() ends them.
        if (!started) return // idempotent
        started = false
        jobs.forEach { it.cancel() }
        jobs.clear()
        settingsJob?.cancel()
        clientStateJob?.cancel()
        snapshotJob?.cancel()
        moodTicker?.cancel()
        settingsJob = null
        clientStateJob = null
        snapshotJob = null
        moodTicker = null
        unregisterVoiceReceiver()
        // Accessing camera here creates it through the factory even if it was never used. Failures
        // are ignored so teardown continues.
        runCatching { camera.stop() }
        autonomy?.stop()
        // Cleared so the autonomy?. calls become no-ops until the next start().
        autonomy = null
        _voiceState.value = RealtimeState.IDLE
        _answerPending.value = false
        _callState.value = RealtimeState.IDLE
        refreshVoiceStatus()
        gazeAvailable = false
    }

    private var clientStateJob: Job? = null

    @Volatile
    var isClosed = false
        private set

    fun close() {
        if (isClosed) return
        isClosed = true
        stop()
        runCatching { camera.close() }
        // close() is terminal: both scopes are cancelled, which also stops the eagerly shared
        // faceState.
        scope.cancel()
        io.cancel()
    }

    private fun applySettings(s: CompanionSettings) {
        val old = cachedSettings
        cachedSettings = s
        _settings.value = s

        refreshMoodSignals()

        // The interval is clamped to 5..600 s and turned into ms. For example, 2 s becomes 5_000
        // ms with a 30_000 ms cap, and 120 s becomes 120_000 ms with the cap raised to match. The
        // cap never drops below the initial backoff.
        val backoff = s.reconnectIntervalSeconds.coerceIn(5, 600) * 1000L
        if (s.reconnect == ReconnectMode.MANUAL) {
            // Manual mode allows a single attempt, so nothing retries on its own.
            connection.applyBackoffPolicy(BackoffPolicy(maxAttempts = 1))
        } else {
            connection.applyBackoffPolicy(
                BackoffPolicy(baseDelayMs = backoff, maxDelayMs = maxOf(backoff, 30_000L)),
            )
        }
        autonomy?.engine?.updateConfig(behaviorConfigFor(s))
        autonomy?.autonomy?.updateConfig(AutonomyConfig.fromSettings(s))
        autonomy?.autonomy?.updateEnabled(s.autonomyEnabled)
        applyRitualMutes(s.disabledHintCategories)
        // Night mode applies only when it is enabled and the current minute falls in the night
        // window.
        autonomy?.onNightModeChanged(s.nightModeEnabled && s.isNightTime(minuteOfDay()))
        refreshHealth()

        // Camera and wake-word changes act only on edges against the previous settings. On the
        // first emission the previous value is the default CompanionSettings().
        if (s.cameraPassive && !old.cameraPassive) startCameraIfAllowed()
        if (!s.cameraPassive && old.cameraPassive) {
            runCatching { camera.stop() }
        }
        if (s.wakeWordEnabled && !old.wakeWordEnabled) startWakeServiceIfEnabled()
        if (!s.wakeWordEnabled && old.wakeWordEnabled) {
            // The recorded start is reset so the old issue no longer shows.
            runCatching { WakeWordService.stop(appContext) }
            lastWakeStart = WakeServiceStart(started = false, issue = null)
        }
        // Restart a service that is enabled but not running.
        if (s.wakeWordEnabled && !WakeWordService.isRunning.get()) {
            startWakeServiceIfEnabled()
        }
        refreshVoiceAvailability()
    }

    /** Starts the wake-word service when enabled and records the outcome. */
    fun startWakeServiceIfEnabled() {
        lastWakeStart = startWakeService(cachedSettings.wakeWordEnabled)
        refreshVoiceAvailability()
    }

    private fun refreshVoiceAvailability() {
        _voiceIssue.value = if (!cachedSettings.wakeWordEnabled) {
            null
        } else {
            // A recorded start issue wins over the live service checks. Otherwise a service that
            // is stopped, or has a failed capture or detector, counts as ServiceFailed.
            lastWakeStart.issue ?: when {
                !WakeWordService.isRunning.get() -> WakeServiceIssue.ServiceFailed
                WakeWordService.captureFailed.get() || WakeWordService.detectorFailed.get() ->
                    WakeServiceIssue.ServiceFailed
                else -> null
            }
        }
        _voiceListening.value = cachedSettings.wakeWordEnabled &&
            WakeWordService.isListening
        refreshVoiceStatus()
        refreshExplanation()
    }

    private fun refreshVoiceStatus() {
        _voiceStatus.value = VoiceStatus.resolve(
            wakeEnabled = cachedSettings.wakeWordEnabled,
            micGranted = MicrophonePermission.isGranted(appContext),
            listening = WakeWordService.isListening,
            callState = _callState.value,
            answerPending = _answerPending.value,
            answerError = _answerError.value,
            answered = _answered.value,
            sessionError = _sessionError.value,
            framesDropped = _playbackDropped.value,
            engine = WakeWordService.wakeEngine,
        )
    }

    /**
     * Mirrors the wake service's session state and errors onto the voice
     * status chip.
     */
    private fun observeVoiceService() {
        jobs += scope.launch {
            voiceService.sessionState.collect { s ->
                _callState.value = s
                _voiceState.value = s
                // Connecting or listening again clears the last session error.
                if (s == RealtimeState.CONNECTING || s == RealtimeState.LISTENING) _sessionError.value = null
                refreshVoiceStatus()
            }
        }
        jobs += scope.launch {
            while (isActive) {
                // Polled every HEALTH_POLL_MS. The first code is latched until a new session
                // connects: later codes from this poll do not overwrite it.
                voiceService.sessionErrorCode?.let { code ->
                    if (_sessionError.value == null) {
                        _sessionError.value = code
                        lastNotice = "Sprache fehlgeschlagen: $code"
                        refreshVoiceStatus()
                        refreshExplanation()
                    }
                }
                // Mirror the playback-dropped counter onto the chip whenever it moves.
                val dropped = voiceService.playbackDropped
                // Only a changed counter triggers a status refresh, not every poll.
                if (dropped != _playbackDropped.value) {
                    _playbackDropped.value = dropped
                    refreshVoiceStatus()
                }
                delay(HEALTH_POLL_MS)
            }
        }
    }

    /** Map companion settings onto autonomy behavior config. */
    fun behaviorConfigFor(s: CompanionSettings): BehaviorConfig {
        val base = BehaviorConfig.DEFAULT
        val custom = s.screenTimeoutMillis ?: return base
        // Example: a 30_000 ms screen timeout gives 90_000 ms before dreaming, kept between
        // MIN_DREAMING_MS and the default dreaming delay. coerceIn throws if
        // BehaviorConfig.DEFAULT.dreamingAfterMs is below MIN_DREAMING_MS, so that default must
        // stay at or above 60_000.
        val dream = (custom * 3L).coerceIn(MIN_DREAMING_MS, base.dreamingAfterMs)
        // Sleeping follows at three times the dreaming delay (90_000 → 270_000 ms) but never
        // earlier than the default sleeping delay.
        val sleep = (dream * 3L).coerceAtLeast(base.sleepingAfterMs)
        return base.copy(dreamingAfterMs = dream, sleepingAfterMs = sleep)
    }

    private fun attachClient(client: GatewayClient?) {
        // Cancelled first so the previous client's ready flow stops writing into health before a
        // new one, or none, is attached.
        clientStateJob?.cancel()
        if (client == null) {
            // A missing client only marks health disconnected.
            _health.value = _health.value.copy(gatewayConnected = false)
            return
        }
        // wasReady is captured once, at attach time. Every later emission that differs from that
        // captured value triggers refreshHealth, not only real transitions between emissions.
        val wasReady = lastClientReady
        clientStateJob = scope.launch {
            client.state.collect { state ->
                val ready = state.isReady
                lastClientReady = ready
                _health.value = _health.value.copy(
                    gatewayConnected = ready,
                    // Attempts count while Connecting or Failed; the code stays only while Failed.
                    gatewayAttempts = when (state) {
                        is ConnectionState.Connecting -> state.attempt
                        is ConnectionState.Failed -> state.attempts
                        else -> 0
                    },
                    gatewayErrorCode = (state as? ConnectionState.Failed)?.lastErrorCode,
                )
                if (ready != wasReady) refreshHealth()
            }
        }
    }

    private fun switchClientIfNeeded(client: GatewayClient?) {
        if (client == null) {
            attachClient(null)
            return
        }
        val current = connection.client
        // While the current client is connected, the same instance is kept without re-attaching.
        // An equal or unconnected candidate re-attaches the current one. Only a different
        // connected candidate replaces it.
        if (current != null && current.isConnected) {
            if (current === client) return
            // Keep the connected client unless the new one is a different, connected client.
            if (client == current || !client.isConnected) {
                attachClient(current)
                return
            }
        }
        attachClient(client)
    }

    fun reconnect() {
        reconnectLast()
    }

    fun pairingManager(): PairingManager = connection.pairingManager()

    fun identityError(): String? = connection.identityError

    fun reconnectLast() {
        val current = connection.client
        if (current != null && current.isConnected) {
            attachClient(current)
            refreshHealth()
            return
        }
        // An existing but disconnected client is reconnected in place. Only when there is no
        // client at all does the connection rebuild the last one. A throw there yields null and
        // health shows disconnected.
        val client = if (current != null) {
            current.connect()
            current
        } else {
            runCatching { connection.reconnectLast() }.getOrNull()
        }
        switchClientIfNeeded(client)
        refreshHealth()
    }

    private fun buildAutonomy() {
        val engines = CompanionAutonomy.create(
            scope = scope,
            dataSource = widgetSource,
            speak = { text -> widgetSource.speak(text) },
            settings = { cachedSettings },
            clock = clock,
            ledger = ritualLedger,
        )
        // The engines are configured from the cached settings before they become visible through
        // autonomy.
        engines.engine.updateConfig(behaviorConfigFor(cachedSettings))
        // Fresh engines take their configuration from the cached settings.
        engines.autonomy.updateConfig(AutonomyConfig.fromSettings(cachedSettings))
        engines.autonomy.updateEnabled(cachedSettings.autonomyEnabled)
        autonomy = engines

        snapshotJob?.cancel()
        // The relay keeps the last snapshot after stop() and lets faceState survive autonomy being
        // replaced.
        snapshotJob = scope.launch {
            engines.engine.snapshot.collect { snap ->
                _snapshotRelay.value = snap
            }
        }
    }

    private fun bindBehaviour() {
        val engines = autonomy ?: return
        engines.bindCamera(camera)
        jobs += scope.launch {
            camera.faces.collect { result -> onFaces(result) }
        }
        jobs += scope.launch {
            // Motion feeds the stand-up detector, which only reports a stand-up after recent motion.
            camera.motion.collect { motion -> sitting.onMotion(motion) }
        }
        // The default provider yields null, which leaves the wake word unbound.
        wakeWordFlow()?.let { engines.bindWakeWord(it) }
        engines.start()
    }

    internal fun onFaces(result: FaceDetectionResult) {
        // With no face, lastGaze keeps the last seen target and only gazeAvailable drops. A
        // detected face clears any blind reason.
        if (result.count > 0) {
            lastGaze = result.gaze
            _health.value = _health.value.copy(cameraBlind = null)
        }
        gazeAvailable = result.count > 0
        // Detect the stand-up.
        if (sitting.onFaces(result)) {
            lastStandUpAt = clock()
            autonomy?.onStoodUp()
        }
    }

    private fun startCameraIfAllowed() {
        // The passive camera start is gated by the camera toggle, not just
        // the permission.
        if (!cachedSettings.cameraPassive) {
            runCatching { camera.stop() }
            return
        }
        val blind = CameraPermission.blindReason(appContext)
        _health.value = _health.value.copy(cameraBlind = blind)
        if (blind != null) return
        // Starting runs asynchronously and its failures are ignored; cameraBlind only reflects the
        // permission check above. The camera runs while the app is in the foreground.
        scope.launch { runCatching { camera.startPassive(ProcessLifecycleOwner.get()) } }
    }

    /** Called after the camera permission result. */
    fun onCameraPermissionResult() {
        refreshHealth()
        startCameraIfAllowed()
    }

    private fun refreshHealth() {
        // With the passive camera off, no blind reason is reported.
        val blind = if (cachedSettings.cameraPassive) {
            CameraPermission.blindReason(appContext)
        } else {
            null
        }
        val next = _health.value.copy(
            cameraBlind = blind,
            microphoneGranted = MicrophonePermission.isGranted(appContext),
        )
        // Publish only a real state change.
        if (next != _health.value) {
            _health.value = next
        }
        refreshExplanation()
    }

    /**
     * Mirrors health + voice issues into one explanation line; a visible
     * notice or answer wins.
     */
    private fun refreshExplanation() {
        // Priority order: notice, then answer, then the health problem, then the voice issue.
        val issue = _health.value.primary?.explanation
            ?: _voiceIssue.value?.explanation
        _explanation.value = visibleLine() ?: issue
    }

    /** A non-blank notice wins over the latest answer. */
    private fun visibleLine(): String? {
        // A blank notice does not hide the answer.
        lastNotice?.takeIf { it.isNotBlank() }?.let { return it }
        return latestAnswer?.takeIf { it.isNotBlank() }
    }

    @Volatile
    private var lastNotice: String? = null
    @Volatile
    private var latestAnswer: String? = null
    private val _lastAnswer = MutableStateFlow<String?>(null)
    /** Latest answer text. */
    val lastAnswer: StateFlow<String?> = _lastAnswer.asStateFlow()
    private val _answerTick = MutableStateFlow(0)
    /** Bumps on every answer. */
    val answerTick: StateFlow<Int> = _answerTick.asStateFlow()
    private val voiceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WakeWordService.BROADCAST_SERVICE -> {
                    intent.getStringArrayListExtra(WakeWordService.EXTRA_TRIGGERS)?.let { triggers ->
                        if (triggers.isNotEmpty()) {
                            _triggers.value = WakeTriggers(phrases = triggers, fromGateway = true)
                        }
                    }
                    refreshVoiceAvailability()
                }
                WakeWordService.BROADCAST_STATE -> {
                    val state = intent.getStringExtra(WakeWordService.EXTRA_STATE)
                        ?.let { runCatching { RealtimeState.valueOf(it) }.getOrNull() } ?: return
                    _voiceState.value = state
                    if (state == RealtimeState.FAILED) {
                        val error = intent.getStringExtra(WakeWordService.EXTRA_ERROR)?.takeIf { it.isNotBlank() }
                        if (error != null) {
                            // Marks the task as failed for two minutes of mood signals, counted
                            // from this clock reading.
                            taskFailedUntil = clock() + TASK_FAILED_COOLDOWN_MS
                            refreshMoodSignals()
                            lastNotice = "Sprache fehlgeschlagen: ${error}"
                            // Only the first word of the error is used as the chip code.
                            _sessionError.value =
                                error.substringBefore(' ').takeIf { it.isNotBlank() && !it.equals("Session", true) }
                                    ?: voiceService.sessionErrorCode
                        }
                    }
                    refreshVoiceStatus()
                    refreshExplanation()
                }
                WakeWordService.BROADCAST_TRANSCRIPT -> {
                    val role = intent.getStringExtra(WakeWordService.EXTRA_ROLE) ?: return
                    val text = intent.getStringExtra(WakeWordService.EXTRA_TEXT) ?: return
                    onVoiceLine(role, text)
                }
                WakeWordService.BROADCAST_NOISE -> _noiseTick.value += 1
                WakeWordService.BROADCAST_BARGE_IN -> _bargeInTick.value += 1
            }
        }
    }

    /** Routes a transcript line from the voice session. */
    private fun onVoiceLine(role: String, text: String) {
        if (role == "USER") {
            onUserUtterance(text)
        } else if (role == "ASSISTANT") {
            latestAnswer = text
            lastNotice = null
            _lastAnswer.value = text
            _answerTick.value += 1
            _answered.value = true
            refreshExplanation()
            refreshVoiceStatus()
        }
    }

    // Test-only seams.
    internal fun setHealthForTest(value: CompanionHealth) {
        _health.value = value
        refreshExplanation()
    }

    internal fun handleVoiceBroadcastForTest(intent: Intent) {
        voiceReceiver.onReceive(appContext, intent)
    }

    private fun registerVoiceReceiver() {
        // The flag pairs with unregisterVoiceReceiver; Android would deliver each broadcast twice
        // to a receiver registered twice.
        if (voiceReceiverRegistered) return // never register the same receiver twice
        val filter = IntentFilter().apply {
            addAction(WakeWordService.BROADCAST_STATE)
            addAction(WakeWordService.BROADCAST_TRANSCRIPT)
            addAction(WakeWordService.BROADCAST_SERVICE)
            addAction(WakeWordService.BROADCAST_NOISE)
            addAction(WakeWordService.BROADCAST_BARGE_IN)
        }
        // API 33+ needs an explicit export flag; the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                voiceReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            appContext.registerReceiver(voiceReceiver, filter)
        }
        voiceReceiverRegistered = true
        // Transcript lines also arrive directly through the sink and take the same path as the
        // transcript broadcast.
        VoiceTranscriptSink.install(this) { role, text, _ ->
            onVoiceLine(role, text)
        }
    }

    private fun unregisterVoiceReceiver() {
        // The sink is cleared even when the receiver was never registered.
        VoiceTranscriptSink.clear(this)
        if (!voiceReceiverRegistered) return
        runCatching { appContext.unregisterReceiver(voiceReceiver) }
        voiceReceiverRegistered = false
    }

    private var voiceReceiverRegistered = false

    /**
     * The user-turn path: wake word, push-to-talk and gesture land here.
     * Routes the utterance, asks the agent unless [answer] is false or a
     * call is active, and mirrors the text onto the hero line.
     * Returns the route taken.
     */
    fun onUserUtterance(
        text: String,
        alarmActive: Boolean = autonomy?.engine?.snapshot?.value?.state == CompanionState.ALARM,
        hintPending: Boolean = !autonomy?.autonomy?.spoken.isNullOrEmpty(),
        answer: Boolean = true,
    ): UtteranceRouter.Route {
        // Every utterance counts as an interaction.
        recordInteraction()
        // Show the user's words while the answer is pending.
        _lastUtterance.value = text
        _utteranceTick.value += 1
        lastNotice = null
        _answered.value = false
        _answerError.value = null
        refreshVoiceStatus()
        refreshExplanation()
        val route = UtteranceRouter.route(
            text,
            alarmActive = alarmActive,
            hintPending = hintPending,
        )
        when (route) {
            UtteranceRouter.Route.AlarmAck -> autonomy?.onReminderDone()
            else -> autonomy?.onUserUtterance(text)
        }
        // No agent request while a realtime call is connecting, listening, thinking or speaking.
        // IDLE and FAILED allow it.
        if (answer && _callState.value !in ACTIVE_CALL_STATES) this.answer(text)
        return route
    }

    /**
     * Asks the agent and shows the reply on the hero line, or a notice
     * when no answer came back.
     */
    fun answer(text: String) {
        if (text.isBlank()) return
        _answerPending.value = true
        refreshVoiceStatus()
        io.launch {
            // A thrown ask is turned into an AgentAnswer carrying the exception's simple class
            // name instead of failing the coroutine.
            val r = runCatching { askAgent(text) }
                .getOrElse { AgentAnswer(null, it.javaClass.simpleName, text) }
            // Cleared before either branch; the success branch refreshes the status through
            // showAnswer.
            _answerPending.value = false
            if (r.ok) {
                _answerError.value = null // stale failure reset on success
                _answered.value = true
                showAnswer(r.text.orEmpty())
            } else {
                // A failure without its own code is shown as "FAILED".
                _answerError.value = r.errorCode ?: "FAILED"
                lastNotice = "Keine Antwort — Gateway?"
                refreshVoiceStatus()
                refreshExplanation()
            }
            // Speak the answer when the agent returned text.
            if (r.ok && r.text.orEmpty().isNotBlank()) {
                // Speaking starts only after the text is shown, and only for a non-blank reply.
                playSpokenAnswer(r.text.orEmpty())
            }
        }
    }

    /**
     * Fetches spoken audio for the answer through the gateway and plays it
     * via [speechPlayer]; without audio nothing is played.
     */
    private suspend fun playSpokenAnswer(text: String) {
        // Set from inside the gateway-client block. Any failure there, or no audio, leaves it null
        // and nothing plays.
        var audio: SpokenAudio? = null
        runCatching {
            voiceService.withGatewayClient {
                audio = speakAudio(text, cachedSettings.sessionKey.takeIf { it.isNotBlank() })
            }
        }
        // Playback errors are swallowed so the answer coroutine ends quietly.
        val clip = audio ?: return
        runCatching { speechPlayer.play(clip) }
    }

    private fun showAnswer(answer: String) {
        latestAnswer = answer
        lastNotice = null
        broadcastAnswer(answer)
        refreshVoiceStatus()
        refreshExplanation()
    }

    /** Publishes the answer to observers. */
    private fun broadcastAnswer(answer: String) {
        _lastAnswer.value = answer
        _answerTick.value += 1
    }

    /** Starts a realtime voice session. */
    fun startSession(transcript: String = ""): Boolean = startRealtimeSession(transcript)

    /** Ends the realtime talk session. */
    fun stopSession() {
        // Does nothing when the wake service is not running.
        WakeWordService.instance?.stopTalk()
    }

    /** Refresh the gateway-configured trigger list from the running client. */
    fun refreshTriggers() {
        io.launch {
            VoiceWakeReader.fetch(connection.client)?.let { _triggers.value = it }
        }
    }

    /** Writes the wake phrase to the gateway and reloads the triggers. */
    fun syncWakePhrase() {
        io.launch {
            // A blank wake phrase falls back to the effective phrase, so the gateway never
            // receives an empty trigger.
            val phrase = cachedSettings.wakePhrase.trim().ifEmpty { cachedSettings.effectiveWakePhrase }
            var updated: WakeTriggers? = null
            runCatching {
                voiceService.withGatewayClient {
                    updated = VoiceWakeReader.set(this, listOf(phrase))
                }
            }
            val result = updated
            if (result != null) {
                _triggers.value = result
                WakeWordService.instance?.reloadTriggers()
                lastNotice = "Wake-Wort gespeichert"
            } else {
                lastNotice = "Wake-Wort konnte nicht gesetzt werden"
            }
            refreshExplanation()
        }
    }

    /** A touch counts as an interaction and confirms an alarm. */
    fun onTouch() {
        recordInteraction()
        autonomy?.onTouch()
        // Checked after onTouch, against the snapshot as it is then.
        if (autonomy?.engine?.snapshot?.value?.state == CompanionState.ALARM) {
            autonomy?.onReminderDone()
        }
    }

    /**
     * Captures one utterance for a to-do; it is routed through
     * [onUserUtterance] without asking the agent.
     */
    suspend fun listenForTodo(): String? {
        // Unlike push-to-talk, the text is neither trimmed nor checked for emptiness, and the
        // agent is not asked.
        val text = utteranceCapture.listenOnce().textOrNull() ?: return null
        onUserUtterance(text, answer = false)
        return text
    }

    /** Captures one push-to-talk utterance and answers it. */
    suspend fun listenForPushToTalk(): String? =
        utteranceCapture.listenOnce().textOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?.also { onUserUtterance(it, answer = true) }

    /** A fired reminder is forwarded to the autonomy engine. */
    fun onReminderFired(title: String) {
        autonomy?.onReminder(title)
    }

    /** Snooze/dismiss confirms the reminder. */
    fun onReminderDismissed() {
        autonomy?.onReminderDone()
    }

    /** Mutes the end-of-work ritual while the pause hint category is disabled. */
    fun applyRitualMutes(disabledCategories: Set<String>) {
        val rituals = autonomy?.rituals ?: return
        // Mutes or unmutes the end-of-work ritual to match the pause category. Does nothing before
        // autonomy exists.
        if (disabledCategories.contains(HintCategory.PAUSE.id)) {
            rituals.mute(Ritual.FEIERABEND)
        } else {
            rituals.unmute(Ritual.FEIERABEND)
        }
    }

    // Minute of the day in the device zone at call time, 0..1439; 07:30 gives 450.
    private fun minuteOfDay(atMs: Long = clock()): Int {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(atMs), zone)
        return now.hour * 60 + now.minute
    }

    private fun recordInteraction() {
        val now = clock()
        // interactionTimestamps is only touched under interactionLock, since callers can run on
        // any dispatcher.
        synchronized(interactionLock) {
            interactionTimestamps.add(now)
        }
        refreshMoodSignals()
    }

    private fun refreshMoodSignals() {
        val now = clock()
        val nightTime = cachedSettings.isNightTime(minuteOfDay(now))
        val localFeedback = synchronized(interactionLock) {
            // Only interactions from the last five minutes are kept and counted. Three taps in
            // that window give recentInteractions = 3.
            val cutoff = now - 5 * 60_000L
            interactionTimestamps.removeAll { it < cutoff }
            interactionTimestamps.size
        }
        _moodSignals.value =
            MoodSignals(
                minuteOfDay = minuteOfDay(now),
                nightMode = nightTime,
                recentInteractions = localFeedback,
                thermalStatus = thermalStatus(),
                taskFailed = taskFailedUntil > now,
            )
    }

    private fun thermalStatus(): Int {
        // Thermal status needs API 29; older devices, or a missing PowerManager, report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        val manager =
            appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return 0
        return manager.currentThermalStatus
    }

    companion object {
        const val HEALTH_POLL_MS = 5_000L
        const val MOOD_TICK_MS = 30_000L
        const val TASK_FAILED_COOLDOWN_MS = 2 * 60_000L
        const val MIN_DREAMING_MS = 60_000L

        /**
         * IDLE and FAILED are deliberately absent, so answers are requested in those states.
         */
        val ACTIVE_CALL_STATES = setOf(
            RealtimeState.CONNECTING,
            RealtimeState.LISTENING,
            RealtimeState.THINKING,
            RealtimeState.SPEAKING,
        )

        /**
         * A shared flow that never changes, returned while no engine exists.
         */
        private val NoSnapshot = MutableStateFlow(CompanionSnapshot()).asStateFlow()

        /**
         * The device time zone's last segment as a city name
         * ("Europe/Berlin" → "Berlin"); null when blank, "GMT" or 24 or
         * more characters long.
         */
        internal fun deviceCity(zone: ZoneId = ZoneId.systemDefault()): String? {
            // "America/New_York" gives "New York". An id without a slash, such as "UTC", is kept
            // whole. "GMT", blank names and names of 24 or more characters give null.
            val candidate = zone.id.substringAfterLast('/').replace('_', ' ')
            return candidate.takeIf {
                it.isNotBlank() && it != "GMT" && it.length < 24
            }
        }
    }
}

/**
 * Null for any result other than Heard.
 */
private fun UtteranceCapture.Result.textOrNull(): String? = (this as? UtteranceCapture.Result.Heard)?.text
