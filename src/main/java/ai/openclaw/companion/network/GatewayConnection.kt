package ai.openclaw.companion.network

import ai.openclaw.companion.CompanionApp

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holder for the live [GatewayClient] and the stored gateway credentials it
 * connects with.
 *
 * Connections are keyed by gateway URL in the [credentials] store.
 */
class GatewayConnection(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val appContext = context.applicationContext
    val credentials: CredentialStore = SecureCredentialStore(appContext)
    val companionSettings: ai.openclaw.companion.state.SettingsRepository =
        ai.openclaw.companion.state.SettingsRepository.from(appContext)
    val settings: ai.openclaw.companion.network.SettingsRepository =
        ai.openclaw.companion.network.SettingsRepository.from(appContext)

    /**
     * This install's device identity, or null when it could not be loaded or
     * created. Null is surfaced through [identityError] rather than crashing
     * at construction.
     */
    val identity: DeviceIdentity? = runCatching {
        // A failed cast or load is caught here and leaves identity null instead of failing
        // construction.
        DeviceIdentity.loadOrCreate(credentials)
    }.onFailure { error -> Log.w(TAG, "Geräte-Identität konnte nicht geladen werden", error) }
        .getOrNull()

    /** Set when [identity] could not be created, null otherwise. */
    val identityError: String? = if (identity == null) IDENTITY_ERROR_MESSAGE else null
    /**
     * Empty when there is no identity, so callers always get a non-null string.
     */
    val deviceId: String = identity?.deviceId ?: ""

    @Volatile
    var backoffPolicy: BackoffPolicy = BackoffPolicy()

    @Volatile
    var client: GatewayClient? = null
        private set

    /** Stores [policy] and hands it to the live client, if any. */
    fun applyBackoffPolicy(policy: BackoffPolicy) {
        backoffPolicy = policy
        // New sockets read backoffPolicy when connect builds them. This pushes the change into the
        // socket already running.
        client?.updateBackoff(policy)
    }

    /**
     * Pairing sockets make a single attempt and always use the given URL, not the stored URL
     * rotation.
     */
    fun pairingManager(): PairingManager = PairingManager(scope, credentials, { url, auth, role ->
        GatewaySocket(scope, { url }, BackoffPolicy(maxAttempts = 1), auth, role,
            deviceId = deviceId, identity = identity)
    }, identity = identity)

    /** Connect (or reconnect) using stored credentials for [gatewayUrl]. */
    fun connect(gatewayUrl: String): GatewayClient? {
        // The previous client is disconnected before credentials are looked up, even when null is
        // then returned.
        client?.disconnect()
        val creds = credentials.load(gatewayUrl) ?: return null
        val role = creds.reconnectRole
        // With no known URLs, rotation falls back to the single URL recorded at pairing.
        val rotation = GatewayUrlRotation(creds.knownUrls.ifEmpty { listOf(creds.gatewayUrl) })
        if (rotation.isEmpty) return null
        val socket = GatewaySocket(scope, { rotation.next().orEmpty() }, backoffPolicy, creds.connectAuth(role), role,
            if (creds.hasOperatorToken) creds.operatorScopes else creds.scopes, deviceId = creds.deviceId, identity = identity)
        // The client field is assigned only after connect has been called on the new client.
        return GatewayClient(socket, scope).also { it.connect(); client = it }
    }

    /** Adopt an already-connected client. */
    fun adoptClient(newClient: GatewayClient?) { client = newClient }

    /** Reconnect to the most recently paired gateway, if any. */
    fun reconnectLast(): GatewayClient? {
        // The most recent pairing, by pairedAtMs. Returns null when nothing is stored.
        val last = credentials.list().maxByOrNull { it.pairedAtMs } ?: return null
        return connect(last.gatewayUrl)
    }

    fun disconnect() { client?.disconnect(); client = null }

    /** Disconnect the live client and forget stored credentials for [gatewayUrl]. */
    suspend fun forget(gatewayUrl: String) {
        val wasLive = client != null
        if (wasLive) disconnect()
        credentials.clear(gatewayUrl)
        // The last gateway URL is cleared whichever URL was forgotten.
        settings.setLastGatewayUrl(null)
    }

    fun storedGateways(): List<StoredCredentials> =
        credentials.list().sortedByDescending { it.pairedAtMs }

    companion object {
        private const val TAG = "GatewayConnection"

        const val IDENTITY_ERROR_MESSAGE =
            "Geräte-Identität konnte nicht erzeugt werden. Bitte die App neu starten oder die App-Daten löschen und erneut koppeln."

        fun getInstance(): GatewayConnection = CompanionApp.instance.gatewayConnection
    }
}
