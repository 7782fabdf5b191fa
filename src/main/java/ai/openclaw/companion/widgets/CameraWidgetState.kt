package ai.openclaw.companion.widgets

/**
 * Camera-widget flow.
 *
 * A small, dimmed widget; nothing runs without an explicit tap. [Recording]
 * is the short (max. 5 s) clip state; the clip is sent as several frames
 * plus a prompt.
 */
sealed interface CameraWidgetState {
  /** Small, dimmed, inactive — waiting for a tap. */
  data object Idle : CameraWidgetState

  /** Short clip capture in progress (max. 5 s). */
  data class Recording(val progress: Float) : CameraWidgetState

  /** Payload captured; sending to OpenClaw. */
  data object Sending : CameraWidgetState

  /**
   * resultId is shown verbatim after "Gesendet ·" in the status text.
   */
  data class Sent(val resultId: String) : CameraWidgetState

  /**
   * reason is shown verbatim after "Fehler:" in the status text.
   */
  data class Error(val reason: String) : CameraWidgetState
}
