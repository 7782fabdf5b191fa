package ai.openclaw.companion.state

/**
 * Proactive ritual templates, each with a persisted [id] and a display [label].
 */
enum class Ritual(
  val id: String,
  val label: String,
) {
  /**
   * id is persisted, so changing it would orphan stored values.
   */
  MORNING("morning", "Guten Morgen"),
  FEIERABEND("feierabend", "Feierabend"),
  GOOD_NIGHT("goodnight", "Gute Nacht"),
  WELCOME_BACK("welcome_back", "Willkommen zurück"),
}
