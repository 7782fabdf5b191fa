/*
 * Contract for playing SpokenAudio, with a stop call and a shared NONE default.
 */
package ai.openclaw.companion.voice

/** Plays synthesized speech. */
interface SpeechPlayer {
  suspend fun play(audio: SpokenAudio): Boolean
  fun stop()

  companion object {
    val NONE: SpeechPlayer = NoopSpeechPlayer
  }
}
