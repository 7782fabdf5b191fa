package ai.openclaw.companion

import androidx.compose.runtime.MutableState

/** Listens for push-to-talk, always releasing the busy flag. */
suspend fun pushToTalkSession(
  coordinator: CompanionCoordinator,
  pttBusy: MutableState<Boolean>,
) {
  try {
    coordinator.listenForPushToTalk()
  } finally {
    // Runs even on cancellation or exception, so the busy flag never sticks.
    pttBusy.value = false
  }
}
