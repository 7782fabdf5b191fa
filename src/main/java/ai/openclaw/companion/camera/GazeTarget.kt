package ai.openclaw.companion.camera

/**
 * Head-driven "eye target": where the head is pointed ([lookX], [lookY]) and how close the face
 * appears ([proximity]).
 */
data class GazeTarget(
  val lookX: Float,
  val lookY: Float,
  val proximity: Float,
) {
  companion object {
    /**
     * Neutral target with every field zero: head centred on both axes and zero proximity.
     */
    val CENTER = GazeTarget(lookX = 0f, lookY = 0f, proximity = 0f)
  }
}
