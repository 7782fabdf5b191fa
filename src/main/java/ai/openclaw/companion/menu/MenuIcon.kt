package ai.openclaw.companion.menu

/** Named line icons drawn with the global menu stroke language. */
enum class MenuIcon {
  /**
   * Adding a constant requires a matching branch in drawMenuIcon.
   */
  Wake,
  Sleep,
  Weather,
  Clock,
  Todos,
  Camera,
  QuickActions,
  Settings,
}
