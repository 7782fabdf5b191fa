package ai.openclaw.companion.state

/**
 * key defaults to speech, so identically worded hints dedupe together.
 */
data class Hint(
  val category: HintCategory,
  val speech: String,
  val createdAtMs: Long,
  // Key used for once-per-event dedupe (e.g. event id for appointments)
  val key: String = speech,
)
