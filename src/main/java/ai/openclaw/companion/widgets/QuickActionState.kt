package ai.openclaw.companion.widgets

/** Per-action state reported by the platform. */
data class QuickActionState(
  val active: Boolean = false,
  val muted: Boolean = false,
  val level: Int? = null,
  val label: String? = null,
)
