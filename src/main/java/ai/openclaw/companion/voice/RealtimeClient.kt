/*
 * Runs one realtime voice session through the gateway. startSession creates the session,
 * subscribes to talk events, starts capture, and then launches the upload loop and the state
 * poller. Each captured frame updates the input level, may trigger barge-in, and is encoded to
 * bytes and queued; the upload loop batches the queue into appendAudio calls. Incoming talk events
 * drive playback, transcripts and the LISTENING/THINKING/SPEAKING state. Every end path
 * (stopSession, stopNow, failWith, endFromServer) shares teardownLocalResources and clears
 * session, and a null session makes capture and upload stop sending.
 */
package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.network.RpcException
import ai.openclaw.companion.network.TalkSession
import ai.openclaw.companion.network.TalkSessionMode
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Realtime-Sprachsession über das Gateway: Mikrofon-Upload per
 * `appendAudio`, Wiedergabe der empfangenen PCM-Daten und Barge-in.
 */
class RealtimeClient(
    private val gateway: GatewayClient,
    private val audioTransport: RealtimeAudioTransport = AndroidRealtimeAudioTransport(),
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val config: Config = Config(),
) {

    /**
     * sessionKey is passed unchanged to createTalkSession, where null is allowed. All *Ms values
     * are milliseconds.
     */
    data class Config(
        val sessionKey: String? = null,
        /** Kein Upload von Mikrofondaten, solange Zustand == SPEAKING. */
        val stopCaptureDuringPlayback: Boolean = false,
        /** PCM16-Bytes pro Upload-Chunk. */
        val uploadChunkBytes: Int = PcmFormat.UPLOAD_CHUNK_BYTES,
        /** Timeout für Session-Steuerungsaufrufe (create/close). */
        val controlTimeoutMs: Long = 45_000,
        /** Timeout für appendAudio. */
        val appendAudioTimeoutMs: Long = 30_000,
        /** Wartezeit nach dem letzten Audio, bevor wir von "speaking" wieder auf "listening" zurückfallen. */
        val speakingTailMs: Long = 250,
        /** Maximale Wartezeit auf das Leerlaufen der Wiedergabe. */
        val playbackDrainTimeoutMs: Long = 30_000,
        /** Barge-in über Level-Threshold. */
        val bargeInEnabled: Boolean = true,
        val bargeInThresholdDb: Double = BargeInDetector.DEFAULT_THRESHOLD_DB,
    )

    /**
     * setState is the only writer after construction. It ignores unchanged values, so state
     * listeners fire only on real transitions.
     */
    private val _state = MutableStateFlow(RealtimeState.IDLE)
    val state: StateFlow<RealtimeState> = _state.asStateFlow()

    /**
     * With 64 extra slots, tryEmit succeeds without suspending while slow subscribers lag by up to
     * 64 items. Past that, tryEmit returns false and the item is not delivered.
     */
    private val _transcripts = MutableSharedFlow<TranscriptItem>(extraBufferCapacity = 64)
    val transcripts: SharedFlow<TranscriptItem> = _transcripts.asSharedFlow()

    /** Mikrofon-Eingangspegel in dBFS. */
    private val _levels = MutableStateFlow(-120.0)
    /**
     * -120.0 is the silence floor that teardown and endFromServer restore.
     */
    val inputLevelDb: StateFlow<Double> = _levels.asStateFlow()

    /**
     * Copy-on-write lists let callbacks be added or removed from any thread while another thread
     * iterates. Each callback is run inside runCatching, so a throwing listener does not stop the
     * rest.
     */
    private val transcriptListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val responseListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val bargeInListeners = CopyOnWriteArrayList<() -> Unit>()
    private val stateListeners = CopyOnWriteArrayList<(RealtimeState) -> Unit>()

    private val job = SupervisorJob()

    /**
     * Read from the capture thread, the upload coroutine and the event callback. Null means "no
     * session", which makes sendAudio return false and capture stop queueing.
     */
    @Volatile
    private var session: TalkSession? = null
    @Volatile
    private var activeTurnId: String? = null
    @Volatile
    private var lastError: String? = null
    private var eventUnsubscribe: (() -> Unit)? = null
    private var uploadJob: Job? = null
    private var stateJob: Job? = null
    private var speakingWatchdog: Job? = null
    /**
     * Time of the last audio chunk or turn end, in epoch milliseconds. startStateWatcher measures
     * the speaking tail from it.
     */
    private var speakingStartedAtMs: Long = 0L

    /**
     * Set while startSession runs, so a concurrent second call returns the current session instead
     * of creating another.
     */
    private val starting = AtomicBoolean(false)

    /**
     * The queue is bounded. If uploads fall behind, the oldest frames are dropped, so trySend from
     * the capture thread never blocks or fails.
     */
    private val uploadQueue = Channel<ByteArray>(
        capacity = PcmFormat.MAX_IN_FLIGHT_CHUNKS,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val bargeIn =
        BargeInDetector(config.bargeInThresholdDb)

    /**
     * Returns an unsubscribe function. remove drops one matching entry, so a callback registered
     * twice needs two calls to be fully removed.
     */
    fun onTranscript(callback: (String) -> Unit): () -> Unit {
        transcriptListeners.add(callback)
        return { transcriptListeners.remove(callback) }
    }

    fun onResponse(callback: (String) -> Unit): () -> Unit {
        responseListeners.add(callback)
        return { responseListeners.remove(callback) }
    }

    fun onBargeIn(callback: () -> Unit): () -> Unit {
        bargeInListeners.add(callback)
        return { bargeInListeners.remove(callback) }
    }

    fun onStateChanged(callback: (RealtimeState) -> Unit): () -> Unit {
        stateListeners.add(callback)
        return { stateListeners.remove(callback) }
    }

    fun stats(): AudioStats = audioTransport.stats()

    /**
     * CONNECTING counts as active once session is set, so a second startSession during setup
     * returns early.
     */
    fun isActive(): Boolean = session != null &&
        _state.value != RealtimeState.IDLE &&
        _state.value != RealtimeState.STOPPED &&
        _state.value != RealtimeState.FAILED

    fun getSession(): TalkSession? = session
    fun getActiveTurnId(): String? = activeTurnId
    fun getLastError(): String? = lastError

    /**
     * Startet eine Realtime-Session und die Mikrofonaufnahme.
     * Liefert die Session oder null, wenn der Start fehlgeschlagen ist.
     */
    suspend fun startSession(): TalkSession? {
        // An already running session is returned as is; nothing is restarted.
        if (isActive()) return session
        if (!gateway.isConnected) {
            failWith("Gateway not connected")
            return null
        }
        // A call that loses the race returns whatever session is current, which may still be null.
        if (!starting.compareAndSet(false, true)) return session

        // The finally block resets starting on every exit, including the early returns after
        // failWith.
        return try {
            setState(RealtimeState.CONNECTING)
            lastError = null

            val s = try {
                gateway.createTalkSession(
                    mode = TalkSessionMode.REALTIME,
                    sessionKey = config.sessionKey,
                    timeoutMs = config.controlTimeoutMs,
                )
            } catch (c: CancellationException) {
                throw c
            } catch (c: RpcException) {
                failWith("Session create failed: ${c.code} ${c.message}")
                return null
            } catch (c: Exception) {
                failWith("Session create failed: ${c.message}")
                return null
            }
            // The session is stored before the event bridge is installed, so the bridge's
            // session-id filter is active from the first event.
            session = s

            installEventBridge()

            val ok = audioTransport.start(captureCallback())
            // On capture failure the server session is closed without detach, and session is
            // cleared before failWith runs.
            if (!ok) {
                closeServerSide(abort = true)
                failWith("Microphone unavailable (permission revoked or recorder busy)")
                return null
            }

            startUploadLoop()
            startStateWatcher()

            // Per-session values are reset just before LISTENING, so a previous session's turn id
            // or timestamp cannot leak into this one.
            speakingStartedAtMs = 0
            activeTurnId = null
            setState(RealtimeState.LISTENING)
            s
        } finally {
            starting.set(false)
        }
    }

    /** Beendet die Session lokal und schließt sie am Gateway (optional als Detach). */
    suspend fun stopSession(detach: Boolean = true) {
        val s = session
        // Session is cleared before teardown so that frames still in flight are not queued or
        // sent.
        session = null
        activeTurnId = null
        teardownLocalResources()
        if (s != null && gateway.isConnected) {
            try {
                gateway.closeTalkSession(s.sessionId, detach, config.controlTimeoutMs)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // A failed close still ends in STOPPED; only lastError records the failure.
                lastError = "close failed: ${e.message}"
                setState(RealtimeState.STOPPED)
                return
            }
        }
        setState(RealtimeState.STOPPED)
    }

    /** Synchroner Stop: gibt nur lokale Ressourcen frei, ohne das Gateway zu kontaktieren. */
    fun stopNow() {
        session = null
        activeTurnId = null
        teardownLocalResources()
        setState(RealtimeState.STOPPED)
    }

    fun release() {
        // Only the job created in this class is cancelled; the injected scope is left as it is.
        stopNow()
        job.cancel()
    }

    /** Bricht die laufende Assistenten-Ausgabe lokal und am Gateway ab (Barge-in). */
    fun interrupt() {
        if (!isActive()) return
        // Only playback that is actually running is flushed. In other states only the barge-in
        // detector and the turn are reset.
        if (_state.value == RealtimeState.SPEAKING) {
            audioTransport.flush()
            setState(RealtimeState.LISTENING)
        }
        bargeIn.reset()
        speakingStartedAtMs = 0
        speakingWatchdog?.cancel()
        // Without a session the reset stays local and nothing is sent to the gateway.
        val sid = session?.sessionId ?: return
        val tid = activeTurnId
        // The turn id is cleared before the async cancel, so audio for a new turn can set a fresh
        // one. The cancel may carry a null turnId when no turn was known.
        activeTurnId = null
        // Fire-and-forget on scope: interrupt returns at once and can be called from the capture
        // thread. A cancel failure is recorded only in lastError.
        scope.launch {
            try {
                gateway.cancelTalkOutput(sessionId = sid, turnId = tid)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                lastError = "cancelOutput: ${e.message}"
            }
        }
    }

    /** Alias für interrupt(). */
    fun stopSpeaking() = interrupt()

    /* ------------------------------------------------------------------ */
    /* Interne Verdrahtung                                                 */
    /* ------------------------------------------------------------------ */

    private fun captureCallback(): (ShortArray, Int) -> Unit = { frame, n ->
        val rms = PcmFormat.rms(frame, n)
        val db = PcmFormat.dbFs(rms)
        _levels.value = db
        if (config.bargeInEnabled &&
            _state.value == RealtimeState.SPEAKING &&
            bargeIn.feed(db)
        ) {
            // interrupt moves the state to LISTENING, so the same frame passes the upload check
            // below even with stopCaptureDuringPlayback.
            interrupt()
            bargeInListeners.forEach { runCatching { it() } }
        }
        // Während der Wiedergabe optional keine Mikrofondaten hochladen.
        if (!config.stopCaptureDuringPlayback || _state.value != RealtimeState.SPEAKING) {
            if (session != null) {
                // Each sample takes two bytes, for example n=160 gives 320 bytes. A new array is
                // made per frame because the queue keeps the reference.
                val out = ByteArray(n * 2)
                encodeLittleEndian(frame, n, out)
                uploadQueue.trySend(out)
            }
        }
    }

    /**
     * The upload loop packs queued frames into uploadChunkBytes-sized buffers. Example: with
     * 3200-byte chunks and 320-byte frames, ten frames fill one send; if the queue empties after
     * four frames, those 1280 bytes go out at once. uploadChunkBytes must be positive for pos to
     * advance. The while(isActive) check reads the coroutine's isActive, not this class's
     * isActive().
     */
    private fun startUploadLoop() {
        uploadJob?.cancel()
        uploadJob = scope.launch {
            val buf = ByteArray(config.uploadChunkBytes)
            var filled = 0
            while (isActive) {
                val chunk = try {
                    uploadQueue.receive()
                } catch (c: CancellationException) {
                    // Cancellation from teardown ends the loop quietly, and any partially filled
                    // buffer is discarded.
                    return@launch
                }
                var pos = 0
                while (pos < chunk.size) {
                    val space = buf.size - filled
                    val take = minOf(space, chunk.size - pos)
                    System.arraycopy(chunk, pos, buf, filled, take)
                    filled += take
                    pos += take
                    if (filled == buf.size) {
                        // A copy is sent because buf is reused for the next chunk.
                        val payload = buf.copyOf(filled)
                        // A false result means there is no session or the connection was lost, so
                        // the loop ends for good.
                        if (!sendAudio(payload)) return@launch
                        filled = 0
                    }
                }
                // Queue gerade leer → angesammelte Bytes sofort senden.
                if (uploadQueue.isEmpty && filled > 0) {
                    val payload = buf.copyOf(filled)
                    if (!sendAudio(payload)) return@launch
                    filled = 0
                }
            }
        }
    }

    private suspend fun sendAudio(pcm: ByteArray): Boolean {
        // A false return is the loop's stop signal; true means "keep streaming", even when a chunk
        // was lost.
        val s = session?.sessionId ?: return false
        return try {
            gateway.appendAudio(s, pcm, timeoutMs = config.appendAudioTimeoutMs)
            true
        } catch (c: CancellationException) {
            throw c
        } catch (e: RpcException) {
            // Only NOT_CONNECTED and DISCONNECTED end the session through failWith. Other codes
            // are recorded in lastError and the chunk is skipped.
            val transient = e.code == "NOT_CONNECTED" || e.code == "DISCONNECTED"
            if (!transient) lastError = "appendAudio: ${e.code}"
            // Andere RPC-Fehler lassen die Upload-Loop weiterlaufen.
            if (!transient) return true
            failWith("Connection lost while streaming audio")
            return false
        } catch (e: Exception) {
            // Any other exception drops this chunk silently and does not touch lastError.
            true
        }
    }

    private fun installEventBridge() {
        // The previous subscription is removed first, so repeated starts never deliver events
        // twice.
        eventUnsubscribe?.invoke()
        eventUnsubscribe = gateway.onEvent("talk.event") { payload ->
            val ev = TalkEvent.from(payload)
            val ourId = session?.sessionId
            // An event is dropped only when both ids are known and differ. Events without a
            // sessionId pass through.
            if (ourId != null && ev.sessionId != null && ev.sessionId != ourId) return@onEvent
            handleTalkEvent(ev)
        }
    }

    /** Verarbeitet ein einzelnes Talk-Event vom Gateway. */
    fun handleTalkEvent(ev: TalkEvent) {
        when (ev.kind) {
            TalkEvent.Type.AUDIO -> {
                val bytes = ev.pcm ?: return
                // An audio chunk without a turnId keeps the current turn.
                activeTurnId = ev.turnId ?: activeTurnId
                // Every chunk pushes back the speaking tail that the state watcher measures.
                speakingStartedAtMs = System.currentTimeMillis()
                audioTransport.play(bytes)
                if (_state.value != RealtimeState.SPEAKING) {
                    setState(RealtimeState.SPEAKING)
                }
            }
            TalkEvent.Type.TRANSCRIPT -> {
                val text = ev.text ?: return
                // A transcript without a role is treated as the assistant's. Non-final transcripts
                // only go to the transcripts flow.
                val role = ev.role ?: TalkEvent.Role.ASSISTANT
                val final = ev.isFinalTranscript
                if (role == TalkEvent.Role.ASSISTANT && ev.turnId != null) {
                    activeTurnId = ev.turnId
                }
                // tryEmit never suspends handleTalkEvent when subscribers are slow, and keeps the
                // transcripts in their order.
                _transcripts.tryEmit(TranscriptItem(role, text, final, ev.turnId))
                // A final user transcript notifies the transcript listeners and then changes
                // state: SPEAKING becomes an interrupt, and LISTENING becomes THINKING.
                if (role == TalkEvent.Role.USER && final) {
                    transcriptListeners.forEach { runCatching { it(text) } }
                    // A final user transcript while assistant audio is playing is
                    // treated like a barge-in.
                    if (_state.value == RealtimeState.SPEAKING) {
                        interrupt()
                    } else if (_state.value == RealtimeState.LISTENING) {
                        setState(RealtimeState.THINKING)
                    }
                } else if (role == TalkEvent.Role.ASSISTANT && final) {
                    responseListeners.forEach { runCatching { it(text) } }
                    // The final assistant text does not end speaking immediately; remaining audio
                    // is allowed to drain first.
                    scheduleListeningAfterSpeech()
                }
            }
            TalkEvent.Type.TURN_ENDED -> {
                // The timestamp is refreshed even when not speaking, so the watcher's tail counts
                // from the turn end.
                speakingStartedAtMs = System.currentTimeMillis()
                if (_state.value == RealtimeState.SPEAKING) {
                    scheduleListeningAfterSpeech()
                }
            }
            TalkEvent.Type.TURN_INTERRUPTED -> {
                // Server hat den Turn abgebrochen: lokale Wiedergabe verwerfen.
                activeTurnId = null
                // Queued playback is discarded, but no cancel is sent to the gateway, since the
                // server already ended the turn.
                audioTransport.flush()
                if (_state.value == RealtimeState.SPEAKING) setState(RealtimeState.LISTENING)
            }
            TalkEvent.Type.SESSION_ERROR -> {
                val msg = ev.message?.takeIf { it.isNotBlank() } ?: "Realtime-Session fehlgeschlagen"
                failWith(msg)
            }
            TalkEvent.Type.SESSION_ENDED -> {
                val reason = ev.message?.takeIf { it.isNotBlank() }
                // Example: "Completed" lowercases to "completed" and counts as normal, giving
                // STOPPED with lastError null; "timeout" gives FAILED with lastError "timeout". A
                // blank message counts as normal.
                val normal = reason == null || reason.lowercase() in setOf("completed", "complete", "client", "detach", "closed", "normal")
                endFromServer(if (normal) null else reason)
            }
            TalkEvent.Type.UNKNOWN -> Unit
        }
    }

    /**
     * Unlike stopSession, nothing is sent to the gateway, because the server already ended the
     * session. A null reason also clears lastError.
     */
    private fun endFromServer(reason: String?) {
        lastError = reason
        activeTurnId = null
        speakingWatchdog?.cancel()
        speakingWatchdog = null
        teardownLocalResources()
        session = null
        _levels.value = -120.0
        setState(if (reason == null) RealtimeState.STOPPED else RealtimeState.FAILED)
    }

    /** Nach kurzer Wartezeit und geleerter Wiedergabe zurück auf LISTENING. */
    private fun scheduleListeningAfterSpeech() {
        speakingWatchdog?.cancel()
        speakingWatchdog = scope.launch {
            delay(config.speakingTailMs)
            audioTransport.drainPlayback(config.playbackDrainTimeoutMs)
            // If the drain timed out with audio still queued, the state stays SPEAKING and the
            // state watcher retries later.
            if (_state.value == RealtimeState.SPEAKING &&
                !audioTransport.isPlaying &&
                !audioTransport.hasPendingPlayback
            ) {
                activeTurnId = null
                bargeIn.reset()
                setState(RealtimeState.LISTENING)
            }
        }
    }

    /** Fallback: fällt von SPEAKING zurück, wenn kein Audio mehr kommt und die Wiedergabe leer ist. */
    private fun startStateWatcher() {
        stateJob?.cancel()
        stateJob = scope.launch {
            while (isActive) {
                // Polls every 150 ms. This covers turns that end without a final assistant
                // transcript or TURN_ENDED. A tail wait already pending is left to finish.
                delay(150)
                // Example with speakingTailMs=250: the first tick more than 250 ms after the last
                // audio schedules the tail, so LISTENING comes about 500 to 650 ms after the last
                // chunk, plus the drain time.
                if (_state.value == RealtimeState.SPEAKING && speakingWatchdog?.isActive != true &&
                    !audioTransport.isPlaying &&
                    !audioTransport.hasPendingPlayback &&
                    System.currentTimeMillis() - speakingStartedAtMs > config.speakingTailMs
                ) {
                    scheduleListeningAfterSpeech()
                }
            }
        }
    }

    /**
     * Can be called repeatedly. It leaves session and state to the caller. Events are unsubscribed
     * first so none can restart work during teardown.
     */
    private fun teardownLocalResources() {
        eventUnsubscribe?.invoke()
        eventUnsubscribe = null
        uploadJob?.cancel()
        uploadJob = null
        stateJob?.cancel()
        stateJob = null
        speakingWatchdog?.cancel()
        speakingWatchdog = null
        // Draining the queue keeps stale frames from being sent in a later session.
        while (uploadQueue.tryReceive().isSuccess) { /* flush */ }
        // Stopping the transport ends the capture callbacks.
        audioTransport.stop()
        _levels.value = -120.0
    }

    /**
     * abort=true closes without detach. The close runs asynchronously, is bounded by
     * controlTimeoutMs, and its errors are ignored.
     */
    private fun closeServerSide(abort: Boolean) {
        val s = session ?: return
        session = null
        scope.launch {
            withTimeoutOrNull(config.controlTimeoutMs) {
                runCatching { gateway.closeTalkSession(s.sessionId, !abort) }
            }
        }
    }

    /**
     * Listeners run synchronously on the caller's thread after the new value is visible in state.
     */
    private fun setState(to: RealtimeState) {
        if (_state.value == to) return
        _state.value = to
        stateListeners.forEach { runCatching { it(to) } }
    }

    /**
     * Also used before any session exists, such as when the gateway is disconnected; teardown is
     * harmless then.
     */
    private fun failWith(message: String) {
        lastError = message
        teardownLocalResources()
        session = null
        setState(RealtimeState.FAILED)
    }

    /**
     * Writes each 16-bit sample as low byte then high byte. Example: -2 becomes 0xFE, 0xFF.
     * Limiting by out.size/2 keeps a short out array from overflowing.
     */
    private fun encodeLittleEndian(frame: ShortArray, n: Int, out: ByteArray) {
        val sampleCount = minOf(n, out.size / 2)
        var i = 0
        while (i < sampleCount) {
            val s = frame[i].toInt()
            out[i * 2] = (s and 0xFF).toByte()
            out[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            i += 1
        }
    }
}
