package ai.openclaw.companion.network

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Runs the first connect from a [SetupCode] to a paired state, and reconnects
 * already paired endpoints with their stored credentials.
 *
 * Decisions:
 *  - Every setup code is paired with its bootstrap token. A stored device token is
 *    only reused through [reconnectClient].
 *  - `AWAITING_APPROVAL` is returned as its own outcome, not as an error.
 *  - Only a connection failure moves on to the next secure candidate; any other
 *    outcome is returned immediately.
 *  - A code that only offers insecure candidates is rejected before any
 *    connection is made ([SetupCode.secureCandidates]).
 */
class PairingManager(
    private val scope: CoroutineScope,
    private val store: CredentialStore,
    /** Factory for the socket carrying the pairing credential. */
    private val socketFactory: (url: String, auth: ConnectAuth, role: GatewayRole) -> GatewaySocket,
    /** Upper bound for one handshake attempt. */
    private val timeoutMs: Long = 45_000L,
    /** Device identity; `null` when the keystore is unusable. */
    val identity: DeviceIdentity? = runCatching { DeviceIdentity.loadOrCreate(store) }.getOrNull(),
) {
    // Null whenever the identity could not be loaded or created.
    val deviceId: String? get() = identity?.deviceId

    suspend fun pairWithSetupCode(setupCode: String): PairingSession {
        // The identity is checked first, so no setup code is decoded and no socket is opened
        // without one.
        val currentIdentity = identity ?: return PairingSession(PairingOutcome.IdentityUnavailable, null, null, PairingAccess.Unknown, null, null, "Geräte-Identität konnte nicht erzeugt werden.")
        val setup = SetupCode.decode(setupCode) ?: return PairingSession(PairingOutcome.InvalidCode, null, null, PairingAccess.Unknown, null, null, "Not an OpenClaw setup code.")
        var lastFailure: PairingSession? = null
        val candidates = setup.secureCandidates()
        if (candidates.isEmpty()) {
            return PairingSession(PairingOutcome.InvalidCode, null, null, PairingAccess.Unknown, null, null, "The setup code only offers an insecure ws:// address. Use a wss:// or a local gateway address.")
        }
        for (url in candidates) {
            val result = attempt(url, setup, currentIdentity)
            lastFailure = result
            when (result.outcome) {
                PairingOutcome.Paired, PairingOutcome.AwaitingApproval -> return result
                // Only move to the next secure candidate when the previous one actually
                // failed to connect. A definitive refusal for the first candidate should
                // not spawn several consecutive pairing requests.
                PairingOutcome.ConnectionFailed -> continue
                else -> return result
            }
        }
        // After the loop every candidate returned ConnectionFailed, so this is the last
        // candidate's failure.
        return lastFailure ?: PairingSession(PairingOutcome.ConnectionFailed, null, null, PairingAccess.Unknown, null, null, "Could not reach the Gateway.")
    }

    /** Reconnect for an already paired endpoint: the persisted device token, not the setup code. */
    fun reconnectClient(gatewayUrl: String, role: GatewayRole = GatewayRole.OPERATOR): GatewayClient? {
        // No stored credentials for this url means no socket is created.
        val stored = store.load(gatewayUrl) ?: return null
        // Returns null without creating a socket when the stored credentials hold no auth for this
        // role.
        return GatewayClient(socketFactory(gatewayUrl, stored.connectAuth(role) ?: return null, role))
    }

    /** One pairing attempt against [url], bounded by [timeoutMs]. */
    private suspend fun attempt(url: String, setup: SetupCode, currentIdentity: DeviceIdentity): PairingSession {
        // Pairing connects with the bootstrap token in the node role.
        val socket = socketFactory(url, ConnectAuth.Bootstrap(setup.bootstrapToken), GatewayRole.NODE)
        // Filled by performHandshake when the transport fails before the socket opened.
        val lastTransportFailure = AtomicReference<String?>(null)
        return try {
            // withTimeoutOrNull yields null on timeout; the seconds shown use integer division, so
            // 45_000 ms reads "45s" and 1_500 ms reads "1s".
            withTimeoutOrNull(timeoutMs) { performHandshake(socket, url, currentIdentity, lastTransportFailure, setup) }
                // On timeout, report the recorded transport failure if there is one.
                ?: PairingSession(PairingOutcome.ConnectionFailed, url, null, PairingAccess.Unknown, null, null, lastTransportFailure.get() ?: "Timed out after ${timeoutMs / 1000}s.")
        } catch (e: CancellationException) {
            // A cancelled caller stops here, and no further candidate is tried.
            throw e
        } catch (e: Exception) {
            PairingSession(PairingOutcome.ConnectionFailed, url, null, PairingAccess.Unknown, null, null, e.message ?: e.javaClass.simpleName)
        } finally {
            // The socket is closed on every path, including cancellation.
            socket.disconnect()
        }
    }

    private suspend fun performHandshake(
        socket: GatewaySocket,
        url: String,
        currentIdentity: DeviceIdentity,
        lastTransportFailure: AtomicReference<String?> = AtomicReference(null),
        // Its other URLs are kept with the credentials, for reconnecting.
        setup: SetupCode = SetupCode(url, emptyList(), ""),
    ): PairingSession {
        socket.connect()
        // Wait until the socket has left its initial disconnected state.
        while (socket.state.value is ConnectionState.Disconnected) yield()

        // Separates a failure before the socket opened (transport) from a close after it opened
        // (Gateway side).
        val transportOpened = AtomicBoolean(false)
        var reportedCode: String? = null
        var reportedNextStep: String? = null
        var reportedMessage: String? = null
        var sawActivity = false
        while (true) {
            val state = socket.state.value
            if (state is ConnectionState.Failed && state.lastErrorCode != null) {
                reportedCode = state.lastErrorCode
                reportedNextStep = state.recommendedNextStep
                reportedMessage = state.message
            }
            // Connecting counts as activity but not as an opened transport; only Connected or
            // Ready mark the socket as opened.
            if (state is ConnectionState.Connecting || state is ConnectionState.Connected || state is ConnectionState.Ready) {
                if (state is ConnectionState.Connected || state is ConnectionState.Ready) {
                    transportOpened.set(true)
                }
                sawActivity = true
            }
            when (state) {
                is ConnectionState.Ready -> {
                    val auth = state.auth
                    val creds = StoredCredentials.fromHello(url, currentIdentity.deviceId, setup, auth)
                    // A Ready state without a device token counts as Rejected, not
                    // ConnectionFailed, so pairWithSetupCode stops instead of trying the next
                    // candidate.
                    if (creds == null) {
                        socket.disconnect()
                        return PairingSession(PairingOutcome.Rejected, url, null, PairingAccess.Unknown, null, null, "Gateway did not issue a device token.")
                    }
                    // Credentials are saved only on this Paired path, before returning, so
                    // reconnectClient can load them afterwards.
                    store.save(creds)
                    // The operator token is preferred; the plain device token is used only when no
                    // operator token was issued.
                    return PairingSession(PairingOutcome.Paired, url, creds.operatorDeviceToken ?: creds.deviceToken, accessFor(operatorScopes(auth, creds)), null, null, null)
                }

                // A failure with an error code is the Gateway's decision; one without a code
                // before the socket opened is a transport failure.
                is ConnectionState.Failed -> {
                    // Recorded so that a timeout during later retries reports this transport error
                    // instead of a bare "Timed out".
                    if (state.lastErrorCode == null && !transportOpened.get()) {
                        lastTransportFailure.set(transportFailureMessage(state.message))
                    }
                    // A code-less failure that will retry keeps the loop polling while the socket
                    // retries; if none of the retries opens, the timeout reports the message
                    // recorded just above.
                    if (!state.willRetry || state.lastErrorCode != null) {
                        socket.disconnect()
                        if (state.lastErrorCode == null && !transportOpened.get()) {
                            return PairingSession(PairingOutcome.ConnectionFailed, url, null, PairingAccess.Unknown, null, null, transportFailureMessage(state.message))
                        }
                        return PairingSession(classify(state), url, null, PairingAccess.Unknown, state.lastErrorCode, state.recommendedNextStep, state.message)
                    }
                }

                // A disconnect after the attempt started ends the handshake.
                is ConnectionState.Disconnected -> {
                    // Until Connecting, Connected or Ready has been seen, a Disconnected state is
                    // just the socket not having started yet, so polling goes on and only the
                    // timeout ends the wait.
                    if (!sawActivity) {
                        delay(POLL_MS)
                        continue
                    }
                    socket.disconnect()
                    if (reportedCode != null) {
                        return PairingSession(outcomeForCode(reportedCode), url, null, PairingAccess.Unknown, reportedCode, reportedNextStep, reportedMessage)
                    }
                    if (!transportOpened.get()) {
                        return PairingSession(PairingOutcome.ConnectionFailed, url, null, PairingAccess.Unknown, null, null, transportFailureMessage(null))
                    }
                    return PairingSession(PairingOutcome.ConnectionFailed, url, null, PairingAccess.Unknown, null, null, "Gateway closed the connection during pairing.")
                }

                is ConnectionState.Connecting, is ConnectionState.Connected -> Unit
            }
            delay(POLL_MS)
        }
    }

    private fun classify(state: ConnectionState.Failed): PairingOutcome = outcomeForCode(state.lastErrorCode)

    /** Message for a failure before the socket opened; appends [detail] when present. */
    private fun transportFailureMessage(detail: String?): String {
        val base = "Kein WebSocket zum Gateway (Transport). Prüfe, ob der Host WebSocket über HTTPS erlaubt."
        return if (detail.isNullOrBlank()) base else "$base ($detail)"
    }

    /** Maps a Gateway error code to an outcome:
     *  - `PAIRING_REQUIRED` / `NOT_PAIRED` / `PAIRING_PENDING`: [PairingOutcome.AwaitingApproval].
     *  - `UNAUTHORIZED`, expired or invalid tokens and token mismatch:
     *    [PairingOutcome.ExpiredOrInvalidToken].
     *  - any other code: [PairingOutcome.Rejected]. */
    private fun outcomeForCode(code: String?): PairingOutcome = when (code) {
        // No error code: a transport failure.
        null -> PairingOutcome.ConnectionFailed
        "PAIRING_REQUIRED", "NOT_PAIRED", "PAIRING_PENDING" -> PairingOutcome.AwaitingApproval
        "UNAUTHORIZED", "TOKEN_EXPIRED", "INVALID_TOKEN",
        "BOOTSTRAP_TOKEN_INVALID", "AUTH_TOKEN_MISMATCH", "BOOTSTRAP_TOKEN_EXPIRED",
        -> PairingOutcome.ExpiredOrInvalidToken
        else -> PairingOutcome.Rejected
    }

    // Examples: [] gives Node, ["operator.read", "operator.admin"] gives Full, ["operator.read"]
    // gives Limited.
    private fun accessFor(scopes: List<String>): PairingAccess = when {
        scopes.isEmpty() -> PairingAccess.Node
        scopes.contains("operator.admin") -> PairingAccess.Full
        else -> PairingAccess.Limited
    }

    /** Operator scopes of a connection: the stored operator scopes when an operator
     *  token exists and they are not empty, otherwise the scopes from hello. */
    private fun operatorScopes(auth: HelloAuth?, stored: StoredCredentials): List<String> = when {
        // Without an operator token only the hello scopes count.
        !stored.hasOperatorToken -> auth?.scopes.orEmpty()
        // Stored operator scopes win; hello scopes fill in when none were stored.
        else -> stored.operatorScopes.ifEmpty { auth?.scopes.orEmpty() }
    }

    private companion object {
        /**
         * Interval between reads of socket.state; the state is polled, not awaited.
         */
        const val POLL_MS = 25L
    }
}
