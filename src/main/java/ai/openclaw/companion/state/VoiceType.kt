/*
 * Two selectable voice output kinds, each with a German display label.
 */
package ai.openclaw.companion.state

enum class VoiceType(val label: String) {
  GOOGLE_REALTIME("Google Realtime"),
  SYSTEM_TTS("System-TTS"),
}
