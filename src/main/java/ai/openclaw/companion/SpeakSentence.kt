package ai.openclaw.companion

import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.voice.SpokenAudio

private suspend fun GatewayClient.speakSentence(
    sentence: String,
    coordinator: CompanionCoordinator,
): SpokenAudio? {
    // A blank session key is sent as null rather than blank.
    return speakAudio(
        sentence,
        coordinator.cachedSettings.sessionKey.takeIf { it.isNotBlank() },
    )
}
