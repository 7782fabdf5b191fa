package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.voice.VoiceWakeReader
import ai.openclaw.companion.voice.WakeTriggers

private suspend fun GatewayClient.syncWakePhrase(phrase: String): WakeTriggers {
    // Sends the phrase as a one-element trigger list.
    return VoiceWakeReader.set(this, listOf(phrase))
}
