package ai.openclaw.companion.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Gateway client over an OkHttp WebSocket.
 *
 * OpenClaw Gateway is **JSON text frames over WebSocket**, NOT a raw binary socket.
 * URL scheme `wss://` / `ws://`; gateway JSON frames travel INSIDE one WS message. After the
 * socket opens the gateway sends `event=connect.challenge`; the client answers with a
 * `connect` request, and responses correlate by `id`.
 *
 * - `client` carries id, version, platform, deviceFamily and mode; `role` + `scopes` set explicitly.
 * - `caps`, `commands` and `permissions` are sent empty.
 * - `auth` object: token / password / deviceToken / bootstrapToken (discriminated union).
 * - `device` = stable device id plus an optional identity signature over the challenge nonce.
 *
 * - [challengeTimeoutMs] bounds the wait for `connect.challenge`; [handshakeTimeoutMs] bounds
 *   the whole handshake.
 * - No silent fake opens — the transport path only reports open after the WebSocket opens,
 *   and Ready only after the real connect response (hello-ok).
 */
class GatewaySocket(
    private val scope: CoroutineScope,
    private val urlProvider: () -> String?,
    @Volatile private var backoff: BackoffPolicy = BackoffPolicy(),
    private val connectAuth: ConnectAuth? = null,
    private val role: GatewayRole = GatewayRole.OPERATOR,
    private val scopes: List<String> = emptyList(),
    private val clientInfo: ClientInfo = ClientInfo(),
    private val deviceId: String,
    private val identity: DeviceIdentity? = null,
    /**
     * Overall deadline for the whole connect handshake to finish.
     * On expiry the attempt ends and the socket is cancelled.
     */
    private val handshakeTimeoutMs: Long = 30_000,
    /**
     * Max wait for `event=connect.challenge`, counted from the start of the attempt.
     * If it does not arrive in time the attempt fails (no silent plain connect).
     */
    private val challengeTimeoutMs: Long = CHALLENGE_TIMEOUT_MS_DEFAULT,
    private val engine: WebSocketEngine = OkHttpWebSocketEngine(),
) : Closeable {

    data class ClientInfo(
        val id: String = DEFAULT_CLIENT_ID,
        val mode: String = "node",
        val version: String = "0.1.0",
        val platform: String = "android",
        val deviceFamily: String = "android",
    )

    /**
     * Set only in completeHandshake, so it keeps the last server's values after a disconnect.
     */
    @Volatile
    var serverCapabilities: Set<String> = emptySet()
        private set

    /**
     * Copy-on-write lists let listeners be added or removed from any thread while control iterates
     * them. Exceptions thrown by listeners are swallowed at every call site.
     */
    private val frameListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val outboundListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val eventListeners = CopyOnWriteArrayList<(RpcEvent) -> Unit>()
    private val openListeners = CopyOnWriteArrayList<() -> Unit>()
    private val closedListeners = CopyOnWriteArrayList<(String) -> Unit>()

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** Mutated ONLY from [control] (guards against concurrent frame/challenge/close reordering). */
    private var session: Session? = null
    /**
     * Volatile because send reads it from caller threads, while it is only written on control.
     */
    @Volatile private var live: WebSocketConnection? = null
    @Volatile private var wantConnected = false
    private var loopJob: Job? = null
    private var attempt = 0

    /** Request id of the in-flight `connect` handshake, if sent. */
    private var connectRequestId: String? = null

    /** Nonce/ts from `event=connect.challenge` (required before sending `connect`). */
    private var challengeNonce: String? = null
    private var challengeTs: Long? = null

    /** Epoch millis after which we abort the attempt if no challenge arrived. */
    private var challengeDeadlineMs: Long = 0

    /**
     * True only after the connect response (hello-ok) succeeded on [live]. Volatile because send
     * reads it from caller threads.
     */
    @Volatile private var handshakeDone = false

    /** Frames received before handshake completed — replayed AFTER Ready so app listeners don't eat the connect response. */
    private var pendingFrames = mutableListOf<String>()

    /**
     * Single-writer control dispatcher. EVERY mutation of [session], [live], attempt state,
     * challenge/timeout flags, and pending-frame replay is serialized here while OkHttp callbacks
     * are only marshalled onto it. This kills post-close challenge/challenge-timeout/ordering races.
     * It runs one task at a time on the shared pool, so no thread of its own outlives the socket.
     */
    private val control: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    internal val socketScope: CoroutineScope
        get() = scope

    @Synchronized
    fun connect() {
        // Calling connect again while the loop runs does nothing.
        if (loopJob?.isActive == true) return
        wantConnected = true
        loopJob = scope.launch { runLoop() }
    }

    @Synchronized
    fun disconnect() {
        wantConnected = false
        loopJob?.cancel()
        loopJob = null
        // Disconnected and the closed notification happen synchronously, even when nothing was
        // connected.
        _state.value = ConnectionState.Disconnected
        notifyClosed("client disconnect")
        scope.launch(control) {
            closeLive()
            // Disconnected is set again on control in case a queued open callback published
            // Connected in between.
            _state.value = ConnectionState.Disconnected
        }
    }

    override fun close() = disconnect()

    fun updateBackoff(policy: BackoffPolicy) {
        // The new policy applies from the next retry decision and delay.
        backoff = policy
    }

    /**
     * Send a raw JSON frame if connected AND handshake completed. Returns `false` (does not
     * silently drop) when the socket is not open or not yet handshaken.
     * Safe to call from any thread.
     */
    fun send(text: String): Boolean {
        val ws = live ?: return false
        // Frames are refused until hello-ok, so app traffic never goes out ahead of the connect
        // request.
        if (!handshakeDone) return false
        // A send that throws counts as false. Outbound listeners only see frames the connection
        // accepted.
        val ok = runCatching { ws.send(text) }.getOrDefault(false)
        if (ok) {
            for (l in outboundListeners) runCatching { l(text) }
        }
        return ok
    }

    fun onFrame(listener: (String) -> Unit) { frameListeners += listener }
    fun onEvent(listener: (RpcEvent) -> Unit) { eventListeners += listener }
    fun onOpen(listener: () -> Unit) { openListeners += listener }

    fun onClosed(listener: (reason: String) -> Unit) { closedListeners += listener }

    /**
     * The returned function removes this listener again.
     */
    fun onOutbound(listener: (String) -> Unit): () -> Unit {
        outboundListeners += listener
        return { outboundListeners -= listener }
    }

    fun addFrameListener(listener: (String) -> Unit): () -> Unit {
        frameListeners += listener
        return { frameListeners -= listener }
    }

    private fun notifyClosed(reason: String) {
        for (l in closedListeners) runCatching { l(reason) }
    }

    private suspend fun runLoop() {
        while (scope.isActive && wantConnected) {
            // A missing URL must NOT fall through to a default connect attempt.
            val url = runCatching { urlProvider() }.getOrNull()
            val currentAttempt = withContext(control) {
                currentUrl = url
                attempt += 1
                // The attempt with a URL is published, so the screen can show the retry.
                if (url != null) _state.value = ConnectionState.Connecting(attempt, url)
                attempt
            }

            // A null URL, or a provider that throws, still counts as an attempt and publishes
            // Failed with the transport hint. Its endpoint is null.
            if (url == null) {
                val retry = withContext(control) {
                    lastCloseMessage = "Kein gültiger Gateway-Vertrag: Endpoint-URL fehlt."
                    lastErrorCode = null
                    publishFailure(giveUpOnTransport = true)
                    retryAllowed()
                }
                if (!retry) return
                // The delay is looked up for the next attempt number. After attempt 1, this is
                // delayFor(2).
                delay(backoff.delayFor(currentAttempt + 1))
                continue
            }

            val s = openAttempt(url)
            if (s != null) awaitAttemptEnd(s)
            // After disconnect or scope cancellation, the loop exits without publishing Failed
            // over the Disconnected state.
            if (!scope.isActive || !wantConnected) return
            val retry = withContext(control) {
                publishFailure(giveUpOnTransport = wasTransportOnlyFailure())
                retryAllowed()
            }
            if (!retry) return
            // Read again here: a connection that became Ready restarted the count.
            delay(backoff.delayFor(attempt + 1))
        }
    }

    /** Opens a fresh attempt. Fail-closed on bad config or early open errors. All control mutation is on [control]. */
    private suspend fun openAttempt(url: String): Session? = withContext(control) {
        // Every per-attempt flag and buffer is reset, so nothing from the previous attempt leaks
        // into correlation or replay.
        handshakeDone = false
        pendingFrames = mutableListOf()
        lastCloseMessage = null
        lastErrorCode = null
        lastRecommendedNextStep = null
        connectRequestId = null
        challengeNonce = null
        challengeTs = null
        // The challenge timer starts with the attempt.
        challengeDeadlineMs = System.currentTimeMillis() + challengeTimeoutMs

        // The session is registered before engine.open so that an onOpen callback arriving right
        // away passes the session === s check in handleOpen instead of being closed as superseded.
        val s = Session()
        session = s
        return@withContext try {
            engine.open(url, s)
            s
        } catch (e: Exception) {
            // If engine.open throws, no session is left behind. wasTransportOnlyFailure then
            // reports a transport failure.
            session = null
            s.active = false
            lastCloseMessage = "Could not open WebSocket: ${e.message}"
            null
        }
    }

    /**
     * Await the current attempt's outcome: socket gone (close/failure) or handshake timeout.
     * Polls cheaply on [control]; all liveness + timeout mutation is serialized there.
     */
    private suspend fun awaitAttemptEnd(s: Session) {
        withContext(control) {
            // The handshake deadline counts from when waiting starts, just after engine.open
            // returns. The challenge deadline was already fixed in openAttempt.
            val deadline = System.currentTimeMillis() + handshakeTimeoutMs
            while (scope.isActive && wantConnected) {
                if (s.ended) return@withContext
                // No challenge by deadline: fail the attempt — do NOT downgrade to a plain connect.
                if (connectRequestId == null && live != null &&
                    System.currentTimeMillis() >= challengeDeadlineMs
                ) {
                    lastCloseMessage =
                        "$CHALLENGE_TIMEOUT_PREFIX ${challengeTimeoutMs}ms"
                    lastErrorCode = null
                    // Timeouts cancel the socket outright and clear session first. The later close
                    // callback then counts as stale, and closed listeners are not notified.
                    val lv = live
                    live = null
                    session = null
                    s.active = false
                    s.ended = true
                    runCatching { lv?.cancel() }
                    return@withContext
                }
                if (!handshakeDone && System.currentTimeMillis() >= deadline) {
                    // No connect response in time: end the attempt and cancel the socket.
                    lastCloseMessage =
                        "$HANDSHAKE_TIMEOUT_PREFIX ${handshakeTimeoutMs}ms"
                    lastErrorCode = null
                    val lv = live
                    live = null
                    session = null
                    s.active = false
                    s.ended = true
                    runCatching { lv?.cancel() }
                    return@withContext
                }
                // Both deadlines are checked on a 20 ms poll, so a timeout can fire up to about
                // one poll interval late.
                delay(POLL_MS)
            }
        }
    }

    /** Serialized by [control] (receiver shared with the attempt loop). */
    private var currentUrl: String? = null
    private var lastCloseMessage: String? = null
    private var lastErrorCode: String? = null
    private var lastRecommendedNextStep: String? = null

    /**
     * Only a failure where nothing beyond the transport was recorded counts: no session, no live
     * socket, no handshake, no server error code, and not one of the two timeouts. The timeouts
     * are told apart by their message prefixes, so those prefix constants must stay in step with
     * the messages built in awaitAttemptEnd.
     */
    private fun wasTransportOnlyFailure(): Boolean =
        session == null &&
            !handshakeDone &&
            lastErrorCode == null &&
            live == null &&
            lastCloseMessage?.startsWith(HANDSHAKE_TIMEOUT_PREFIX) != true &&
            lastCloseMessage?.startsWith(CHALLENGE_TIMEOUT_PREFIX) != true

    private fun retryAllowed(): Boolean {
        // A permanent auth code stops retries whatever the backoff policy says.
        if (lastErrorCode != null && lastErrorCode in PERMANENT_AUTH_CODES) return false
        return backoff.shouldRetry(attempt)
    }

    private fun publishFailure(giveUpOnTransport: Boolean = false) {
        val transportDetail = if (giveUpOnTransport && lastErrorCode == null) {
            ". Kein WebSocket zum Gateway (Transport). Prüfe, ob der Host WebSocket über HTTPS erlaubt."
        } else {
            ""
        }
        _state.value = ConnectionState.Failed(
            message = (lastCloseMessage ?: "Connection failed") + transportDetail,
            attempts = attempt,
            willRetry = retryAllowed(),
            lastErrorCode = lastErrorCode,
            recommendedNextStep = lastRecommendedNextStep,
            url = currentUrl,
        )
    }

    private fun closeLive() {
        val ws = live ?: return
        live = null
        session = null
        handshakeDone = false
        connectRequestId = null
        challengeNonce = null
        challengeTs = null
        // A normal 1000 close is tried first, then the socket is cancelled after
        // SOCKET_CANCEL_GRACE_MS (250 ms) in case the close never completes.
        runCatching { ws.close(1000, "client disconnect") }
        scope.launch {
            delay(SOCKET_CANCEL_GRACE_MS)
            runCatching { ws.cancel() }
        }
    }

    // ── Session callbacks (from OkHttp threads) ─────────────────────────────────

    private inner class Session : WebSocketEvents {
        /** `false` until this session's socket is gone. */
        @Volatile var ended: Boolean = false
        /**
         * Fast, lock-free "is this the socket we are still waiting on?" gate.
         * Cleared when the attempt is superseded or ends, so OLD async callbacks after
         * reconnect are dropped before touching shared state.
         */
        @Volatile var active = true

        override fun onOpen(connection: WebSocketConnection) {
            // Every callback is marshalled onto the single-writer dispatcher so callbacks from an
            // old socket can't interleave with the newest attempt.
            scope.launch(control) { handleOpen(this@Session, connection) }
        }

        override fun onText(text: String) {
            scope.launch(control) { handleFrame(this@Session, text) }
        }

        override fun onClosed(reason: String) {
            scope.launch(control) { handleGone(this@Session, reason) }
        }
    }

    /** Runs on [control]. */
    private fun handleOpen(s: Session, connection: WebSocketConnection) {
        // Ignore stale socket or superseded attempts entirely.
        if (!s.active || !wantConnected || session !== s) {
            // An open from a stale or superseded attempt is closed with 1000 and never becomes
            // live.
            runCatching { connection.close(1000, "superseded") }
            return
        }
        live = connection
        // Connected only means the socket is open; Ready follows the connect response.
        _state.value = ConnectionState.Connected(serverUrl = currentUrl ?: "")
    }

    /** Runs on [control]. Challenge timer/challenge-gate mutation is safe here. */
    private fun handleFrame(s: Session, frame: String) {
        if (!s.active) return
        if (!handshakeDone) {
            // Accept the connect.challenge FIRST (does not consume pendingFrames).
            if (isConnectChallenge(frame)) {
                handleChallenge(s, frame)
                return
            }
            // Else: check for the connect response (correlates by id).
            val response = RpcJson.decodeResponse(frame)
            // The id null check matters because connectRequestId stays null until a challenge is
            // answered; without it, an id-less frame would match and complete or fail a handshake
            // that was never sent.
            if (response.id != null && response.id == connectRequestId) {
                if (response.ok) {
                    completeHandshake(response.payload)
                } else {
                    failHandshake(response.error)
                }
                return
            }
            // Buffer other early frames (events etc.), preserving order.
            pendingFrames.add(frame)
            return
        }
        // Post-handshake: dispatch normally.
        val evt = RpcJson.decodeEvent(frame)
        // Event listeners get decoded events first. Frame listeners get every frame, events
        // included.
        if (evt != null) for (l in eventListeners) runCatching { l(evt) }
        for (l in frameListeners) runCatching { l(frame) }
    }

    /** Runs on [control]. Stale gone-callbacks are dropped. */
    private fun handleGone(s: Session, reason: String) {
        // This is read before the session fields are cleared. A close from a session that is no
        // longer current marks only that session ended and leaves live, session and listeners
        // alone.
        val wasLive = session === s
        // A superseded socket is dead either way, but it must NOT clobber the newest
        // attempt's live/session or state.
        s.active = false
        s.ended = true
        if (!wasLive) return

        live = null
        session = null
        handshakeDone = false

        // Never overwrite an already-recorded authoritative AUTH/protocol failure.
        if (lastCloseMessage == null) {
            lastCloseMessage = reason
        }
        notifyClosed(reason)
    }

    private fun completeHandshake(payload: JsonObject?) {
        // Role and scopes the server leaves out fall back to the ones this client requested.
        val a = payload?.get("auth")?.takeIf { it.isJsonObject }?.asJsonObject
        val auth: HelloAuth? = a?.let {
            HelloAuth(
                role = it.get("role").asStringOrNull() ?: role.wire,
                scopes = it.get("scopes")?.takeIf { v -> v.isJsonArray }
                    ?.asJsonArray?.mapNotNull { el -> el.asStringOrNull() } ?: scopes,
                deviceToken = it.get("deviceToken").asStringOrNull(),
                deviceTokens = DeviceTokenParsing.tokens(it.get("deviceTokens")),
                deviceTokenScopes = DeviceTokenParsing.scopes(it.get("deviceTokens")),
            )
        }
        handshakeDone = true
        // A Ready connection counts as the first attempt, so after it drops the retries and their
        // backoff start afresh.
        attempt = 1
        serverCapabilities = extractCapabilities(payload)
        // Compute buffered frames to replay AFTER Ready, then clear.
        val buffered = pendingFrames
        pendingFrames = mutableListOf()
        _state.value = ConnectionState.Ready(
            serverUrl = currentUrl ?: "",
            protocol = payload?.get("protocol")?.let { runCatching { it.asInt }.getOrNull() },
            serverVersion = payload?.get("server")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.let { it.str("version") },
            auth = auth,
        )
        // Open listeners run before the buffered frames are replayed, so they can set up state
        // before early events reach frame and event listeners.
        for (l in openListeners) runCatching { l() }
        // Replay buffered early frames (non-connect) so app listeners see them.
        for (frame in buffered) {
            val evt = RpcJson.decodeEvent(frame)
            if (evt != null) for (l in eventListeners) runCatching { l(evt) }
            for (l in frameListeners) runCatching { l(frame) }
        }
    }

    private fun failHandshake(error: RpcError?) {
        // Prefer detail.code, then top-level code.
        lastErrorCode = error?.detail("code").asStringOrNull()
            ?: error?.code
        lastRecommendedNextStep = error?.detail("recommendedNextStep").asStringOrNull()
        // With no error object, the fixed "Handshake rejected" text is used.
        lastCloseMessage = if (error != null) "${error.code}: ${error.message}" else "Handshake rejected"
        // Tear down the attempt; permanent auth codes stop retries in retryAllowed().
        val lv = live
        val ses = session
        live = null
        session = null
        handshakeDone = false
        // Marking the session ended lets awaitAttemptEnd return on its next poll.
        ses?.ended = true
        runCatching { lv?.close(1000, "handshake failed") }
    }

    /** Runs on [control]. Challenge timer/flags mutation is safe. */
    private fun handleChallenge(s: Session, frame: String) {
        // Stale-session gate: a challenge from an old socket must NEVER touch shared state.
        if (!s.active || session !== s) return
        // Once a connect request id exists, later challenges are ignored, so the nonce is answered
        // at most once per attempt.
        if (connectRequestId != null) return // nonce is single-use
        val root = RpcJson.parseObject(frame)
        val payload = root?.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject
        val nonce = payload?.get("nonce")?.asStringOrNull()
        val ts = payload?.get("ts")?.let { runCatching { it.asLong }.getOrNull() }
        // A challenge that arrives while no connection is live is dropped.
        val ws = live ?: return
        // A missing or blank nonce, a non-numeric ts, or a negative ts fails the attempt. A ts of
        // 0 is accepted.
        if (nonce.isNullOrBlank() || ts == null || ts < 0) {
            // Malformed challenge → FAIL the attempt (no silent plain connect). Do NOT downgrade.
            lastCloseMessage = CHALLENGE_INVALID_MESSAGE
            lastErrorCode = null
            live = null
            session = null
            s.active = false
            s.ended = true
            runCatching { ws.cancel() }
            return
        }
        // The nonce and ts are kept only after validation. buildConnectFrame sets connectRequestId
        // before the frame is sent, so the reply can be matched.
        challengeNonce = nonce
        challengeTs = ts
        // Send the connect request signed over the challenge nonce.
        ws.send(buildConnectFrame(nonce, ts))
    }

    // ── handshake build ─────────────────────────────────────────────────────────

    /** Allocates a request id and builds the numeric-protocol `connect` request frame. */
    private fun buildConnectFrame(nonce: String? = challengeNonce, signedAtMs: Long? = challengeTs): String {
        // Example id: "connect-8123456789012". Only the response echoing this id completes or
        // fails the handshake.
        val id = "connect-${System.nanoTime()}"
        connectRequestId = id
        val params = JsonObject().apply {
            // Min and max protocol are equal, so only protocol 4 is offered.
            addProperty("minProtocol", PROTOCOL_VERSION)
            addProperty("maxProtocol", PROTOCOL_VERSION)
            add("client", JsonObject().apply {
                addProperty("id", clientInfo.id)
                addProperty("version", clientInfo.version)
                addProperty("platform", clientInfo.platform)
                addProperty("deviceFamily", clientInfo.deviceFamily)
                addProperty("mode", clientInfo.mode)
            })
            addProperty("role", role.wire)
            add("scopes", JsonArray().apply { scopes.forEach { add(it) } })
            add("caps", JsonArray())
            add("commands", JsonArray())
            add("permissions", JsonObject())
            // With no ConnectAuth, the auth object is left out entirely.
            connectAuth?.let { add("auth", it.toJson()) }
            addProperty("locale", "en-US")
            addProperty("userAgent", "openclaw-companion-android/${clientInfo.version}")
            // `device`: id plus optional signature fields.
            add("device", buildDeviceObject(nonce, signedAtMs))
        }
        return RpcJson.encodeRequest(id, "connect", params)
    }

    private fun buildDeviceObject(nonce: String? = null, signedAtMs: Long? = null): JsonObject {
        return JsonObject().apply {
            addProperty("id", deviceId)
            // Signature fields are added only when a challenge nonce + signedAt and an identity exist.
            if (nonce != null && signedAtMs != null && identity != null) {
                // Token for signing: the secret sent in `auth`, or empty without auth.
                val authToken: String? = when (val a = connectAuth) {
                    is ConnectAuth.Token -> a.token
                    is ConnectAuth.Password -> a.password
                    is ConnectAuth.DeviceToken -> a.token
                    is ConnectAuth.Bootstrap -> a.bootstrapToken
                    null -> null
                }
                // The signature covers nonce, signedAt, auth secret, role, client id, client mode
                // and scopes. Any of these sent in the frame must match what is signed here. With
                // no auth, the empty string is signed.
                val sig = identity.signPayload(
                    nonce = nonce,
                    signedAtMs = signedAtMs,
                    token = authToken.orEmpty(),
                    role = role.wire,
                    clientId = clientInfo.id,
                    clientMode = clientInfo.mode,
                    scopes = scopes,
                )
                addProperty("publicKey", identity.publicKeyBase64)
                addProperty("signature", sig)
                addProperty("signedAt", signedAtMs)
                addProperty("nonce", nonce)
            }
        }
    }

    private fun ConnectAuth.toJson(): JsonObject = JsonObject().apply {
        when (val a = this@toJson) {
            is ConnectAuth.Token -> addProperty("token", a.token)
            is ConnectAuth.Password -> addProperty("password", a.password)
            is ConnectAuth.DeviceToken -> addProperty("deviceToken", a.token)
            is ConnectAuth.Bootstrap -> addProperty("bootstrapToken", a.bootstrapToken)
        }
    }

    private fun extractCapabilities(payload: JsonObject?): Set<String> {
        val features = payload?.get("features")?.takeIf { it.isJsonObject }?.asJsonObject
        val caps = features?.get("capabilities")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptySet()
        // Non-string entries are dropped, and duplicates collapse in the set.
        return caps.mapNotNull { it.asStringOrNull() }.toSet()
    }

    private fun isConnectChallenge(frame: String): Boolean {
        val root = RpcJson.parseObject(frame) ?: return false
        // Both type=event and the event name must match. A response carrying that name is not a
        // challenge.
        if (root.get("type")?.asStringOrNull() != "event") return false
        return root.get("event")?.asStringOrNull() == CHALLENGE_EVENT
    }

    companion object {
        const val PROTOCOL_VERSION = 4
        const val CHALLENGE_EVENT = "connect.challenge"
        const val DEFAULT_CLIENT_ID = "openclaw-android"

        /** Default wait for `connect.challenge` (10 s). */
        const val CHALLENGE_TIMEOUT_MS_DEFAULT: Long = 10_000
        /**
         * wasTransportOnlyFailure matches on this prefix. Changing the text here must keep the
         * message built in awaitAttemptEnd starting with it.
         */
        const val CHALLENGE_TIMEOUT_PREFIX = "Keine connect.challenge vom Gateway nach"
        const val CHALLENGE_INVALID_MESSAGE =
            "connect.challenge ohne gültige nonce/ts — Gateway-Protokoll nicht unterstützt"

        /**
         * Any of these codes in a failed connect response ends the retry loop.
         */
        val PERMANENT_AUTH_CODES = setOf(
            "UNAUTHORIZED", "FORBIDDEN", "AUTH_TOKEN_MISMATCH", "AUTH_DEVICE_TOKEN_MISMATCH",
            "DEVICE_TOKEN_MISMATCH", "INVALID_TOKEN", "TOKEN_EXPIRED", "AUTH_TOKEN_MISSING", "BOOTSTRAP_TOKEN_INVALID",
            "BOOTSTRAP_TOKEN_EXPIRED",
        )

        /** Shared client for gateway WebSockets: no read timeout, 20 s pings, HTTP/1.1 only. */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

        fun toHttpUrl(url: String): String = when {
            url.startsWith("wss://", true) -> "https://" + url.substring(6)
            url.startsWith("ws://", true) -> "http://" + url.substring(5)
            else -> url
        }

        private const val POLL_MS = 20L
        /** Grace period before a closed socket is force-cancelled. */
        const val SOCKET_CANCEL_GRACE_MS = 250L
        /** Prefix of the close message recorded on a handshake timeout. */
        const val HANDSHAKE_TIMEOUT_PREFIX = "Handshake timed out after"
    }
}
