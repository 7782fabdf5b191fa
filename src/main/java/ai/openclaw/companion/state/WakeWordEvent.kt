/*
 * Holds a detected phrase together with its detection time in milliseconds.
 */
package ai.openclaw.companion.state

data class WakeWordEvent(
  val phrase: String,
  val detectedAtMs: Long,
)
