/*
 * Outcome of one recognition attempt: the heard text, no speech, or recognition unavailable.
 */
package ai.openclaw.companion.voice

/** One foreground recognition result. */
sealed interface OnceRecognition {
  data class Heard(val text: String) : OnceRecognition
  data object NoSpeech : OnceRecognition
  data object Unavailable : OnceRecognition
}
