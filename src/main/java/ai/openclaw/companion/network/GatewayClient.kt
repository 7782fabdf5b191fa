package ai.openclaw.companion.network

import ai.openclaw.companion.voice.SpokenAudio
import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout

/**
 * Typed RPC client over an authenticated [GatewaySocket].
 *
 * Each [sendRpc] call allocates a unique id, registers a pending
 * [CompletableDeferred], writes the request over the socket, and awaits the
 * matching `res` frame with a timeout. The reader (the socket) feeds every RES
 * frame to [dispatch], which pairs it back to the waiting caller by id and
 * completes it. On disconnect, [failAllPending] fails every in-flight call so
 * nothing hangs.
 *
 * Timeouts: default 30s; 45s for `talk.session.create` and `talk.speak`.
 *
 * Reconnect is not driven here; this client only reflects the socket's [state].
 */
open class GatewayClient(
    private val socket: GatewaySocket,
    private val scope: CoroutineScope = socket.socketScope,
    private val defaultTimeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    private val ids = RpcIdGenerator()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<RpcResponse>>()
    private val eventListeners = CopyOnWriteArrayList<(RpcEvent) -> Unit>()

    /** Connection lifecycle mirrored from the socket. */
    val state: StateFlow<ConnectionState> get() = socket.state

    /** Whether the socket state reports ready. */
    val isConnected: Boolean get() = socket.state.value.isReady

    /**
     * Constructing the client wires it to the socket's callbacks. Every instance built on the same
     * socket receives every frame.
     */
    init {
        // Pair every inbound res frame back to its in-flight caller.
        socket.onFrame { frame -> dispatch(frame) }
        // Surface event frames to anyone listening.
        socket.onEvent { event -> notifyEvent(event) }
        // On disconnect, fail every in-flight call so callers don't hang.
        socket.onClosed { reason -> failAllPending("Gateway connection lost: $reason") }
    }

    /** Ask the socket to connect. [url] is not used. */
    fun connect(url: String? = null) = socket.connect()

    /** Tear the socket down. */
    fun disconnect() = socket.disconnect()

    /** Stop the socket. */
    fun close() = socket.disconnect()

    /** Apply a new reconnect backoff policy to the socket. */
    fun updateBackoff(policy: BackoffPolicy) = socket.updateBackoff(policy)

    /** Number of in-flight RPCs awaiting a response. */
    fun pendingCount(): Int = pending.size

    /** Register an RPC-event listener. Returns an unsubscribe lambda. */
    fun onEvent(listener: (RpcEvent) -> Unit): () -> Unit {
        eventListeners += listener
        // Removal is by reference. The name-filtered overload wraps the listener, so only the
        // returned lambda can unsubscribe it.
        return { eventListeners.remove(listener) }
    }

    /** Register a listener scoped to one event [eventName]. */
    open fun onEvent(eventName: String, listener: (RpcEvent) -> Unit): () -> Unit =
        onEvent { if (it.name == eventName) listener(it) }

    /**
     * Send a raw RPC method over the socket and await the `res` frame by id.
     *
     * Throws [RpcException] for non-ok responses or a disconnect, and
     * [RpcTimeoutException] if no response arrives within [timeoutMs].
     */
    open suspend fun sendRpc(
        method: String,
        params: JsonObject = JsonObject(),
        timeoutMs: Long = defaultTimeoutMs,
    ): JsonObject? {
        // Checked before an id is allocated, so a disconnected client never adds a pending entry.
        if (!isConnected) throw RpcException("NOT_CONNECTED", "Gateway is not connected")

        val id = ids.next()
        val deferred = CompletableDeferred<RpcResponse>()
        // Register the deferred before writing the frame. dispatch drops any res whose id has no
        // pending entry, so a reply that arrives before this line would be lost and the caller
        // would wait out the timeout.
        pending[id] = deferred

        // Write the req frame; if it can't be sent, fail fast rather than wait
        // out the timeout.
        val frame = RpcJson.encodeRequest(id, method, params)
        val sent = socket.send(frame)
        if (!sent) {
            // The request never left, so clear the entry and fail at once instead of waiting out
            // the timeout.
            pending.remove(id)
            throw RpcException("NOT_CONNECTED", "Could not write $method to the Gateway")
        }

        // A disconnect completes the deferred exceptionally through failAllPending. await then
        // rethrows that DISCONNECTED RpcException, which passes through here uncaught.
        val response: RpcResponse = try {
            withTimeout(timeoutMs) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            // Drop the entry on timeout so the map does not grow. A res arriving later is then
            // discarded by dispatch.
            pending.remove(id)
            throw RpcTimeoutException(method, timeoutMs)
        }

        if (!response.ok) {
            // ok=false with no error body still throws, using the UNKNOWN code.
            val err = response.error ?: RpcError("UNKNOWN", "Request failed")
            throw RpcException(err.code, err.message, err)
        }
        return response.payload
    }

    /** Send and decode the payload; throws if the payload is absent. */
    @Throws(RpcException::class)
    suspend fun <T> sendRpc(
        method: String,
        params: JsonObject = JsonObject(),
        timeoutMs: Long = defaultTimeoutMs,
        decode: (JsonObject) -> T,
    ): T {
        // A missing payload becomes EMPTY_PAYLOAD before decode runs. Exceptions thrown by decode
        // propagate unchanged.
        val payload = sendRpc(method, params, timeoutMs)
            ?: throw RpcException("EMPTY_PAYLOAD", "$method returned no payload")
        return decode(payload)
    }

    // ---------------- Typed helpers ----------------

    /** Call `chat.send` with a prompt. Returns the raw response payload. */
    suspend fun chatSend(
        sessionKey: String,
        message: String,
        idempotencyKey: String? = null,
        timeoutMs: Long = defaultTimeoutMs,
    ): JsonObject? = sendRpc(
        "chat.send",
        GatewayParams.chatSend(sessionKey, message, idempotencyKey),
        timeoutMs,
    )

    /** Call `chat.history`. Returns the raw response payload. */
    suspend fun chatHistory(
        sessionKey: String,
        limit: Int? = 50,
        cursor: String? = null,
        timeoutMs: Long = defaultTimeoutMs,
    ): JsonObject? = sendRpc(
        "chat.history",
        GatewayParams.chatHistory(sessionKey, limit, cursor),
        timeoutMs,
    )

    /**
     * Create a Talk session. Uses the 45s Talk timeout.
     */
    @Throws(RpcException::class)
    open suspend fun createTalkSession(
        mode: TalkSessionMode,
        sessionKey: String? = null,
        timeoutMs: Long = TALK_TIMEOUT_MS,
    ): TalkSession = sendRpc(
        "talk.session.create",
        GatewayParams.talkSessionCreate(sessionKey, mode),
        timeoutMs,
    ) { payload -> TalkSession.fromJson(payload) }

    /** Append a PCM chunk to a Talk session. */
    open suspend fun appendAudio(
        sessionId: String,
        pcm: ByteArray,
        timestampMs: Long? = null,
        timeoutMs: Long = defaultTimeoutMs,
    ): JsonObject? = sendRpc(
        "talk.session.appendAudio",
        GatewayParams.talkAppendAudio(sessionId, pcm, timestampMs),
        timeoutMs,
    )

    /** Speak text via `talk.speak`. Uses the 45s Talk timeout. */
    suspend fun speak(
        text: String,
        sessionKey: String? = null,
        timeoutMs: Long = TALK_TIMEOUT_MS,
    ): JsonObject? = sendRpc(
        "talk.speak",
        GatewayParams.talkSpeak(text, sessionKey),
        timeoutMs,
    )

    /**
     * Speak text via `talk.speak` and return the synthesized reply audio.
     *
     * The audio arrives base64-encoded in `audioBase64`; this decodes it into a
     * [SpokenAudio]. Any RPC failure propagates as a throw. A response with no
     * payload, blank or undecodable `audioBase64`, or empty audio returns null.
     */
    open suspend fun speakAudio(
        text: String,
        sessionKey: String? = null,
        timeoutMs: Long = TALK_TIMEOUT_MS,
    ): SpokenAudio? {
        val payload = speak(text, sessionKey, timeoutMs) ?: return null
        val encoded = payload.str("audioBase64")?.takeIf { it.isNotBlank() } ?: return null
        // Invalid base64 makes the decoder throw IllegalArgumentException. That is turned into
        // null, the same result as empty audio.
        val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        return SpokenAudio(
            audio = bytes,
            mimeType = payload.str("mimeType"),
            outputFormat = payload.str("outputFormat"),
        )
    }

    /** Cancel an in-progress Talk output. */
    open suspend fun cancelTalkOutput(sessionId: String, turnId: String? = null): JsonObject? =
        sendRpc("talk.session.cancelOutput", GatewayParams.talkCancelOutput(sessionId, turnId))

    /**
     * Close a Talk session, passing along whether the server advertises
     * [CAP_TALK_CLOSE_DISPOSITION].
     */
    open suspend fun closeTalkSession(
        sessionId: String,
        detach: Boolean = true,
        timeoutMs: Long = defaultTimeoutMs,
    ): JsonObject? {
        // Capabilities are read on every call, so the value reflects whatever the socket currently
        // reports.
        val supportsDetach = socket.serverCapabilities.contains(CAP_TALK_CLOSE_DISPOSITION)
        return sendRpc(
            "talk.session.close",
            GatewayParams.talkClose(sessionId, detach, supportsDetach),
            timeoutMs,
        )
    }

    // ---------------- Internals ----------------

    /** Route a parsed res frame to its pending caller (if any). */
    private fun dispatch(frame: String) {
        if (RpcJson.frameKind(frame) != FrameKind.RESPONSE) return
        val response = RpcJson.decodeResponse(frame)
        val id = response.id ?: return
        // Removing before completing lets each pending call finish only once. A duplicate res, a
        // late one after a timeout, or one with an unknown id finds no entry and is ignored.
        val deferred = pending.remove(id) ?: return
        deferred.complete(response)
    }

    /** Forward an event frame to registered listeners. */
    private fun notifyEvent(event: RpcEvent) {
        for (listener in eventListeners) {
            // A throwing listener is swallowed so the remaining listeners still run and the
            // socket's event callback never sees the exception. The copy-on-write list lets
            // listeners subscribe or unsubscribe during this loop without affecting the current
            // pass.
            runCatching { listener(event) }
        }
    }

    /** Fail every in-flight RPC after a disconnect. */
    fun failAllPending(reason: String) {
        val error = RpcException("DISCONNECTED", reason)
        // Snapshot the keys, then complete only the entries this loop actually removes. An entry
        // that dispatch takes concurrently is skipped, so no deferred is completed twice.
        val pendingIds = pending.keys.toList()
        for (id in pendingIds) {
            pending.remove(id)?.completeExceptionally(error)
        }
    }

    companion object {
        /** Default RPC timeout in milliseconds. */
        const val DEFAULT_TIMEOUT_MS: Long = 30_000L

        /** Timeout for Talk session creation and `talk.speak`. */
        const val TALK_TIMEOUT_MS: Long = 45_000L

        /** Capability the Gateway advertises when it honours detach-with-close. */
        const val CAP_TALK_CLOSE_DISPOSITION: String = "talk-session-close-disposition"
    }
}
