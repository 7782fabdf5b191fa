package ai.openclaw.companion.network

import ai.openclaw.companion.CompanionApp
import ai.openclaw.companion.HostRunner
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import java.time.Duration
import java.util.Base64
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

    private fun gateway(autoApprove: Boolean) = GatewayStub(0, autoApprove).startAndWait().also { gateways += it }

    @Test
    fun anUnapprovedDeviceWaitsAndAStaleBootstrapTokenIsRefused() = runBlocking {
        val gateway = gateway(autoApprove = false)
        val pairing = app.gatewayConnection.pairingManager()
        val code = gateway.setupCode()
        assertEquals(PairingOutcome.AwaitingApproval, pairing.pairWithSetupCode(code).outcome)
        assertTrue(app.gatewayConnection.storedGateways().isEmpty())
        gateway.approvePending()
        val paired = pairing.pairWithSetupCode(code)
        assertEquals(PairingOutcome.Paired, paired.outcome)
        assertEquals(PairingAccess.Full, paired.access)
        assertEquals(gateway.url(), app.gatewayConnection.storedGateways().single().gatewayUrl)

        gateway.renewBootstrapToken()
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
            repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            error("timed out; health ${coordinator.health.value}")
        }
        waitFor { coordinator.health.value.gatewayConnected }

        gateway.revokeAll()
        waitFor { coordinator.health.value.gatewayErrorCode != null }
        val failed = app.gatewayConnection.client!!.state.value as ConnectionState.Failed
        assertFalse(failed.willRetry)
        assertEquals("Anmeldung am Gateway abgelaufen — bitte neu koppeln.", coordinator.health.value.gateway?.explanation)
        coordinator.stop()
    }

    @Test
    fun setupCodesDecodeAndOnlyLocalHostsMayUseCleartext() {
        fun code(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val setup = SetupCode.decode("  oc-pair://" + code("""{"url":"wss://gw.example/","urls":["ws://192.168.1.5:1/","ws://gw.example/"],"bootstrapToken":"b"}"""))!!
        assertEquals(listOf("wss://gw.example/", "ws://192.168.1.5:1/", "ws://gw.example/"), setup.candidates)
        assertEquals(listOf("wss://gw.example/", "ws://192.168.1.5:1/"), setup.secureCandidates())
        assertEquals("b", SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","bootstrapToken":"b"}"""))!!.bootstrapToken)
        assertNull(SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","urls":[],"bootstrapToken":"b"}""")))
        assertNull(SetupCode.decode(code("""{"url":"http://127.0.0.1:9/","bootstrapToken":"b"}""")))
        assertNull(SetupCode.decode(code("""{"url":"ws://127.0.0.1:9/","bootstrapToken":" "}""")))
        assertTrue(SetupCode.isCleartextAllowed("ws://localhost:1/"))
        assertTrue(SetupCode.isCleartextAllowed("ws://printer.local/"))
        assertFalse(SetupCode.isCleartextAllowed("ws://127.0.0.2/"))
        assertFalse(SetupCode.isCleartextAllowed("ws://172.32.0.1/"))
    }
}
