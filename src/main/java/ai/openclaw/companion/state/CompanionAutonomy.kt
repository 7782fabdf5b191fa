package ai.openclaw.companion.state

import ai.openclaw.companion.camera.CameraService
import ai.openclaw.companion.camera.FaceDetectionResult
import ai.openclaw.companion.widgets.WidgetDataSource
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The integration seam: wires [BehaviorEngine], [RitualManager],
 * [AutonomyEngine], the camera and a [GatewayRitualContext] to the
 * speech / vision / touch / night-mode inputs.
 */
class CompanionAutonomy private constructor(
    val engine: BehaviorEngine,
    val rituals: RitualManager,
    val autonomy: AutonomyEngine,
    private val scope: CoroutineScope,
    private val dataSource: WidgetDataSource?,
    private val clock: () -> Long,
    private val zone: ZoneId,
    private val session: SessionTracker,
) {
    private val jobs = mutableListOf<Job>()
    /**
     * Holds the last night-mode value seen, used for edge detection in onNightModeChanged.
     */
    private var wasNight = false

    /** Bind the camera: motion and wakes go to the engine, faces drive the session and presence rituals. */
    fun bindCamera(camera: CameraService) {
        jobs += engine.bindCamera(camera.motion, camera.wakes)
        jobs += camera.faces
            .onEach { result: FaceDetectionResult ->
                val now = clock()
                // A frame with any face extends the session; an empty frame only advances its
                // clock.
                if (result.count > 0) {
                    session.see(now)
                } else {
                    session.tick(now)
                }
                rituals.onPresence(now, result.count > 0)
            }
            .launchIn(scope)
    }

    /** Bind the wake-word detector to the engine. */
    fun bindWakeWord(detected: Flow<WakeWordEvent>) {
        jobs += engine.bindWakeWord(detected)
    }

    /** Forwards a touch to the engine. */
    fun onTouch() = engine.onTouch(clock())

    /** The user spoke an utterance; both the engine and autonomy see it. */
    fun onUserUtterance(text: String?) {
        val now = clock()
        engine.onSpeech(now)
        autonomy.respond(text, now)
    }

    /** Night mode flipped. On the "night starting" edge, run the night
     *  ritual (fire-and-forget, failures ignored). */
    fun onNightModeChanged(enabled: Boolean) {
        // Only the false-to-true edge starts the night ritual, so repeated "enabled" calls while
        // night mode is already on don't re-run it.
        if (enabled && !wasNight) {
            wasNight = true
            // runCatching keeps a failing ritual from throwing into the shared scope; the result
            // is dropped.
            scope.launch { runCatching { rituals.onNightModeStarted(clock()) } }
        } else if (!enabled) {
            wasNight = false
        }
    }

    fun onReminder(title: String) = engine.onAlarm(title, clock())

    fun onReminderDone() = engine.onAlarmDone(clock())

    /** The user stood up. */
    fun onStoodUp() {
        session.standUp()
        // The session is updated synchronously, before the ritual coroutine runs.
        scope.launch { runCatching { rituals.onStoodUp(clock()) } }
    }

    fun start() {
        engine.start()
        jobs += rituals.start()
        autonomy.start()
        // Runs until stop cancels it; the first expiry check comes one full poll interval after
        // start.
        jobs += scope.launch {
            while (true) {
                delay(HINT_EXPIRY_POLL_MS)
                autonomy.expireIfUnanswered(clock())
            }
        }
    }

    fun stop() {
        engine.stop()
        autonomy.stop()
        // This also cancels the camera and wake-word collectors added by the bind calls, so they
        // must be bound again after stop.
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    /** Live session duration at the current clock time. */
    fun sessionDurationMs(): Long? = session.durationAt(clock())

    companion object {
        /** How often pending autonomy hints are checked for expiry. */
        private const val HINT_EXPIRY_POLL_MS = 15_000L

        // settings() is read once here, so a later change to autonomyEnabled doesn't reach the
        // AutonomyEngine built here.
        fun create(
            scope: CoroutineScope,
            dataSource: WidgetDataSource?,
            speak: suspend (String) -> Boolean,
            settings: () -> CompanionSettings,
            clock: () -> Long = System::currentTimeMillis,
            zone: ZoneId = ZoneId.systemDefault(),
            config: BehaviorConfig = BehaviorConfig.DEFAULT,
            autonomyConfig: AutonomyConfig = AutonomyConfig(),
            ledger: RitualLedger = RitualLedger(),
        ): CompanionAutonomy {
            val engine = BehaviorEngine(scope, config = config, clock = clock)
            val session = SessionTracker()
            val context = GatewayRitualContext(dataSource, zone, clock)
            val rituals = RitualManager(engine, context, scope, speak, RitualConfig(), ledger)
            // Input is rebuilt on each call. For example, 14:30 local time gives a localMinute of
            // 14 * 60 + 30 = 870.
            val autonomy = AutonomyEngine(
                scope = scope,
                speak = speak,
                inputProvider = {
                    val state = engine.snapshot.value.state
                    val now = clock()
                    val localNow = Instant.ofEpochMilli(now).atZone(zone)
                    AutonomyInput(
                        nowMs = now,
                        minuteOfDay = localNow.hour * 60 + localNow.minute,
                        // Awake = not in a resting posture.
                        userPresent = !state.isResting,
                        sessionDurationMs = session.durationAt(clock()),
                        nextAppointment = context.cachedAppointment(),
                        weather = context.cachedWeather(),
                        state = state,
                    )
                },
                config = autonomyConfig,
                enabled = settings().autonomyEnabled,
                clock = clock,
            )
            return CompanionAutonomy(engine, rituals, autonomy, scope, dataSource, clock, zone, session)
        }
    }
}
