package ai.openclaw.companion.state

// Reconnect strategy (manual / auto)
enum class ReconnectMode(
  val label: String,
) {
  /**
   * label is display text; the stored identity is the enum name.
   */
  AUTO("Auto"),
  MANUAL("Manuell"),
}
