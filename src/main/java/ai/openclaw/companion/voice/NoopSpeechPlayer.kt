package ai.openclaw.companion.voice

/**
 * SpeechPlayer that plays nothing: play always reports failure, and stop has no effect.
 */
object NoopSpeechPlayer : SpeechPlayer {
  override suspend fun play(audio: SpokenAudio): Boolean = false

  override fun stop() = Unit
}
