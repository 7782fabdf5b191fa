package ai.openclaw.companion.voice

/**
 * Ein erkannter Wake-Trigger, wie ihn ein [WakeWordDetector] meldet.
 */
data class WakeWord(
  val phrase: String,       // ausloesende Wake-Phrase, z.B. "hey companion"
  val confidence: Float,
  val detectedAtMs: Long,
)
