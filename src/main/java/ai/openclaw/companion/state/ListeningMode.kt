package ai.openclaw.companion.state

// Wake-word only vs wake-word + realtime listening
enum class ListeningMode {
  /**
   * Listens for the wake word and also listens continuously in realtime.
   */
  WAKE_WORD_AND_REALTIME,
  WAKE_WORD_ONLY,
  // Wake word is optional
  WAKE_WORD_OPTIONAL,
}
