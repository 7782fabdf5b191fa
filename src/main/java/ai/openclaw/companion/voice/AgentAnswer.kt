package ai.openclaw.companion.voice

/**
 * Result of an agent-brain voice turn. [text] is the reply that should be spoken; when null,
 * [errorCode] carries a diagnostic code instead.
 */
data class AgentAnswer(
  val text: String?,
  val errorCode: String? = null,
  /** The transcript that produced this answer. */
  val userText: String = "",
) {
  /**
   * A blank or whitespace-only reply is not ok, the same as a null one.
   */
  val ok: Boolean
    get() = !text.isNullOrBlank()
}
