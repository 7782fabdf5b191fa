/*
 * Each hint category carries an id, a display label and a printf-style speech template;
 * APPOINTMENT expects an integer then a string.
 */
package ai.openclaw.companion.state

enum class HintCategory(val id: String, val label: String, val speechTemplate: String) {
  PAUSE("pause", "Pausen-Erinnerung", "Du sitzt schon %s, kurze Pause?"),
  APPOINTMENT("appointment", "Termin-Hinweis", "Termin in %d Minuten: %s"),
  WEATHER("weather", "Wetter-Warnung", "%s"),
  OBSERVATION("observation", "Beobachtung", "%s"),
}
