/*
 * Drives the voice clients against a GatewayStub on loopback that approves devices at once,
 * pairing the app with the stub's setup code before each test. RealtimeClient gets one audio delta
 * with no turn end and must fall back from SPEAKING to LISTENING within three seconds.
 * VoiceAnswerClient must still find its answer behind a long history, and with no time for the
 * history read it must return an error code rather than throw.
 */
package ai.openclaw.companion.voice

import ai.openclaw.companion.CompanionApp
import ai.openclaw.companion.HostRunner
import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.network.GatewayParams
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import gatewaystub.GatewayStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class VoiceRulesTest {
    /**
     * Port 0 lets the system pick a free port; true approves each device as it pairs.
     */
    private val gateway = GatewayStub(0, true).startAndWait()
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()

    @After fun stop() = gateway.stop()

    private fun connected(): GatewayClient {
        runBlocking { app.gatewayConnection.pairingManager().pairWithSetupCode(gateway.setupCode()) }
        val client = app.gatewayConnection.reconnectLast()!!
        // Polls every 50 ms, 200 times, giving the client about 10 seconds to connect before the
        // test fails.
        repeat(200) { if (client.isConnected) return client; Thread.sleep(50) }
        error("never connected")
    }

    /** The device's audio: a microphone that opens, and a speaker whose output has played at once. */
    private val device = object : RealtimeAudioTransport {
        override fun stats() = AudioStats()
        override val isPlaying = false
        override fun start(onFrame: (samples: ShortArray, count: Int) -> Unit) = true
        override fun stop() {}
        override fun play(pcm: ByteArray) {}
        override val hasPendingPlayback = false
        override suspend fun drainPlayback(timeoutMs: Long) {}
        override fun flush() {}
    }

    @Test
    fun assistantAudioThatEndsWithoutATurnEndFallsBackToListening() = runBlocking {
        val talk = RealtimeClient(connected(), device)
        assertNotNull(talk.startSession())
        talk.handleTalkEvent(TalkEvent.parse(JsonParser.parseString("""{"type":"output.audio.delta","audioBase64":"AAAA"}""").asJsonObject))
        assertEquals(RealtimeState.SPEAKING, talk.state.value)
        withTimeout(3_000) { talk.state.first { it == RealtimeState.LISTENING } }
        talk.release()
    }

    @Test
    fun aQuestionIsAnsweredAfterTheSessionOutgrewTheHistoryPagesAndAFailedReadIsNoThrow() = runBlocking {
        val client = connected()
        // 401 earlier questions: more than 40 pages of 20 messages.
        repeat(401) { client.sendRpc("chat.send", GatewayParams.chatSend(VoiceAnswerClient.DEFAULT_SESSION_KEY, "Frage $it", "fill-$it")) }
        assertEquals("Du hast gesagt: Hallo", VoiceAnswerClient({ client }, answerTimeoutMs = 10_000).ask("Hallo").text)

        val answer = VoiceAnswerClient({ client }, historyTimeoutMs = 0, answerTimeoutMs = 300).ask("Hallo")
        assertNull(answer.text)
        assertNotNull(answer.errorCode)
    }
}
