/*
 * Checks pairing and connection rules: approval and bootstrap-token outcomes, a revoked device,
 * backoff reset after each ready connection, cancelling a pairing mid-attempt, and setup-code
 * decoding with its cleartext host rule. Every stub started through gateway() goes into gateways,
 * so @After stops all of them. Waits poll with Thread.sleep, and the coordinator test also idles
 * Robolectric's main looper.
 */
package ai.openclaw.companion.network

import ai.openclaw.companion.CompanionApp
import ai.openclaw.companion.HostRunner
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class GatewayRulesTest {
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()
    private val gateways = mutableListOf<GatewayStub>()

    @After fun stop() = gateways.forEach { it.stop() }

    /**
     * With autoApprove false, a new device stays pending until approvePending is called.
     */
    private fun gateway(autoApprove: Boolean) = GatewayStub(0, autoApprove).startAndWait().also { gateways += it }

    @Test
    fun anUnapprovedDeviceWaitsAndAStaleBootstrapTokenIsRefused() = runBlocking {
        val gateway = gateway(autoApprove = false)
        val pairing = app.gatewayConnection.pairingManager()
        val code = gateway.setupCode()
        assertEquals(PairingOutcome.AwaitingApproval, pairing.pairWithSetupCode(code).outcome)
        // While approval is pending, no gateway is stored.
        assertTrue(app.gatewayConnection.storedGateways().isEmpty())
        gateway.approvePending()
        // The same setup code succeeds once the device is approved.
        val paired = pairing.pairWithSetupCode(code)
        assertEquals(PairingOutcome.Paired, paired.outcome)
        assertEquals(PairingAccess.Full, paired.access)
        assertEquals(gateway.url(), app.gatewayConnection.storedGateways().single().gatewayUrl)

        gateway.renewBootstrapToken()
        // After the stub renews its bootstrap token, the old code is refused as
        // ExpiredOrInvalidToken.
        assertEquals(PairingOutcome.ExpiredOrInvalidToken, pairing.pairWithSetupCode(code).outcome)
    }

    @Test
    fun aRevokedDeviceStopsRetryingAndTheHealthAsksToPairAgain() {
        val gateway = gateway(autoApprove = true)
        runBlocking {
            app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode())
            app.gatewayConnection.companionSettings.setReconnectIntervalSeconds(5)
        }
        val coordinator = app.getCoordinator()
        coordinator.start()
        fun waitFor(done: () -> Boolean) {
            // Each round idles the main looper by 100 ms and sleeps 50 ms, for up to 200 rounds,
            // then fails and reports the current health.
            repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            error("timed out; health ${coordinator.health.value}")
        }
        waitFor { coordinator.health.value.gatewayConnected }

        gateway.revokeAll()
        waitFor { coordinator.health.value.gatewayErrorCode != null }
        // The revoked client ends in Failed with willRetry false, and the health explanation asks
        // the user to pair again.
        val failed = app.gatewayConnection.client!!.state.value as ConnectionState.Failed
        assertFalse(failed.willRetry)
        assertEquals("Anmeldung am Gateway abgelaufen — bitte neu koppeln.", coordinator.health.value.gateway?.explanation)
        coordinator.stop()
    }

    @Test
    fun aConnectionThatWasReadyRetriesAfreshEachTimeItDrops() {
        val gateway = gateway(autoApprove = true)
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        // Allows at most two attempts in a row, with a base delay of 1 000 ms.
        app.gatewayConnection.applyBackoffPolicy(BackoffPolicy(baseDelayMs = 1_000, maxAttempts = 2))
        val client = app.gatewayConnection.reconnectLast()!!
        fun waitFor(what: String, done: () -> Boolean) {
            repeat(200) { if (done()) return; Thread.sleep(50) }
            error("never $what; state ${client.state.value}")
        }
        // Two attempts are allowed in a row; each drop after a Ready connection starts the count again.
        repeat(3) {
            waitFor("connected") { client.isConnected }
            // Closing every server-side connection forces the drop. With no reset after Ready,
            // three drops in a row would run past maxAttempts = 2, and the final "connected again"
            // wait would time out.
            gateway.connections.forEach { it.close() }
            waitFor("saw the drop") { client.state.value is ConnectionState.Failed }
        }
        waitFor("connected again") { client.isConnected }
        client.disconnect()
    }

    @Test
    fun aCancelledPairingTriesNoFurtherAddressAndKeepsNoThreadOfItsOwn() = runBlocking {
        // A gateway that takes the connection and never answers, so the first attempt is still waiting.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The silent socket accepts the connection but never answers, so the "/a" attempt stays
        // pending.
        val url = "ws://127.0.0.1:${silent.localPort}"
        val store = SecureCredentialStore(app)
        val identity = DeviceIdentity.loadOrCreate(store)
        val sockets = CoroutineScope(Dispatchers.IO)
        val tried = mutableListOf<String>()
        // The factory records each URL it is asked for and builds a GatewaySocket limited to a
        // single attempt.
        val pairing = PairingManager(sockets, store, { to, auth, role ->
            tried += to
            GatewaySocket(sockets, { to }, BackoffPolicy(maxAttempts = 1), auth, role, deviceId = identity.deviceId, identity = identity)
        }, identity = identity)
        // The setup code names "/a" as url and "/b" in urls; "/b" would only be tried after "/a"
        // fails.
        val job = sockets.launch { pairing.pairWithSetupCode("oc-pair://" + code("""{"url":"$url/a","urls":["$url/b"],"bootstrapToken":"b"}""")) }
        delay(500)
        job.cancelAndJoin()
        // Cancelling after 500 ms while "/a" hangs must leave "/b" untried and no thread named
        // "gateway-socket" alive.
        assertEquals(listOf("$url/a"), tried)
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "gateway-socket" })
        silent.close()
    }

    private fun code(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    @Test
    fun setupCodesDecodeAndOnlyLocalHostsMayUseCleartext() {
        val setup = SetupCode.decode("  oc-pair://" + code("""{"url":"wss://gw.example/","urls":["ws://192.168.1.5:1/","ws://gw.example/"],"bootstrapToken":"b"}"""))!!
        // Leading spaces are accepted, and candidates list url first, then urls in order.
        assertEquals(listOf("wss://gw.example/", "ws://192.168.1.5:1/", "ws://gw.example/"), setup.candidates)
        assertEquals(listOf("wss://gw.example/", "ws://192.168.1.5:1/"), setup.secureCandidates())
        assertEquals("b", SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","bootstrapToken":"b"}"""))!!.bootstrapToken)
        // An empty urls list, an http URL or a blank bootstrap token each make decode return null.
        assertNull(SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","urls":[],"bootstrapToken":"b"}""")))
        assertNull(SetupCode.decode(code("""{"url":"http://127.0.0.1:9/","bootstrapToken":"b"}""")))
        assertNull(SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","bootstrapToken":" "}""")))
        assertTrue(SetupCode.isCleartextAllowed("ws://localhost:1/"))
        assertTrue(SetupCode.isCleartextAllowed("ws://printer.local/"))
        assertFalse(SetupCode.isCleartextAllowed("ws://127.0.0.2/"))
        assertFalse(SetupCode.isCleartextAllowed("ws://172.32.0.1/"))
    }
}
