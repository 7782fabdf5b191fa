package ai.openclaw.companion

/** Listens for push-to-talk, always running [onDone] to release the busy flag. */
suspend fun pushToTalkSession(
  coordinator: CompanionCoordinator,
  onDone: () -> Unit,
) {
  try {
    coordinator.listenForPushToTalk()
  } finally {
    // Runs even on cancellation or exception, so the busy flag never sticks.
    onDone()
  }
}
