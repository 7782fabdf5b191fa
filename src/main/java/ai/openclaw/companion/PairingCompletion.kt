package ai.openclaw.companion

import ai.openclaw.companion.network.PairingSession

/** Finishing pairing: mark onboarding done and store the session's gateway URL, if any. */
suspend fun completePairing(coordinator: CompanionCoordinator, session: PairingSession) {
  // A null gateway URL keeps whatever URL was stored before.
  coordinator.settingsRepository.setOnboardingCompleted(true)
  session.gatewayUrl?.let { coordinator.settingsRepository.setGatewayUrl(it) }
}
