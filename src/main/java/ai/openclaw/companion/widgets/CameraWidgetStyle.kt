package ai.openclaw.companion.widgets

/**
 * Style constants for the camera widget.
 */
object CameraWidgetStyle {
  /**
   * Alpha runs from 0 to 1, so 0.72 leaves the widget mostly opaque.
   */
  const val DIMMED_ALPHA = 0.72f
  /** Preview width as a fraction of the host width. */
  const val PREVIEW_WIDTH_FRACTION = 0.38f
}
