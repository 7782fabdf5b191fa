/*
 * Ten trigger kinds, from motion and touch to timeout, each with a German label.
 */
package ai.openclaw.companion.state

enum class WakeTrigger(val label: String) {
  MOTION("Bewegung"),
  FACE("Person erschienen"),
  SPEECH("Sprache"),
  WAKE_WORD("Wake Word"),
  TOUCH("Berührung"),
  ALARM("Erinnerung"),
  RITUAL("Ritual"),
  TIMEOUT("Inaktivität"),
  STARTUP("Start"),
  DISMISSED("Quittiert"),
}
