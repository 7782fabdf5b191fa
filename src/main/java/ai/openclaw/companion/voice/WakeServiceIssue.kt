package ai.openclaw.companion.voice

/**
 * User-facing reasons the voice service can't run. The `explanation` is a full
 * German sentence; `shortLabel` is the same reason phrased as a short label.
 */
sealed interface WakeServiceIssue {
  /**
   * Both texts are user-facing German; when editing one, keep the other naming the same reason.
   */
  val explanation: String
  val shortLabel: String

  data object PermissionMissing : WakeServiceIssue {
    override val explanation = "Sprache deaktiviert — Mikrofon-Berechtigung fehlt."
    override val shortLabel = "Mikrofon-Berechtigung fehlt"
  }

  data object ServiceFailed : WakeServiceIssue {
    override val explanation = "Sprachdienst konnte nicht starten."
    override val shortLabel = "Sprachdienst konnte nicht starten"
  }
}
