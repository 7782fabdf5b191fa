package ai.openclaw.companion.menu

import ai.openclaw.companion.state.CompanionSettings

/**
 * The menu's tiles, laid out in rows of [COLUMNS]. Widget tiles open their screen;
 * the action tiles (no destination) wake or sleep.
 */
enum class MenuTile(
  val destination: Screen?,
  val actionLabel: String? = null,
) {
  WAKE(null, actionLabel = "Wach"),
  SLEEP(null, actionLabel = "Schlaf"),
  WEATHER(Screen.Weather),
  CLOCK(Screen.Clock),
  TODOS(Screen.Todos),
  CAMERA(Screen.Camera),
  QUICK_ACTIONS(Screen.QuickActions),
  SETTINGS(Screen.Settings),
  ;

  /** Wake/Sleep buttons, not navigation targets. */
  val isAction: Boolean
    get() = destination == null

  /**
   * Falls back from the screen title to actionLabel to the enum name; WEATHER shows "Wetter", WAKE
   * shows "Wach".
   */
  val label: String
    get() = destination?.title ?: actionLabel ?: name

  /**
   * Whether the tile shows in the menu at all — the widget toggles in the
   * settings decide. Wake, Sleep and Settings always show.
   */
  fun visible(settings: CompanionSettings): Boolean =
    when (this) {
      // Only the four widget tiles depend on settings; the exhaustive when forces a choice for any
      // new entry.
      WEATHER -> settings.weatherWidget
      CLOCK -> settings.clockWidget
      TODOS -> settings.todoWidget
      CAMERA -> settings.cameraWidget
      WAKE, SLEEP, QUICK_ACTIONS, SETTINGS -> true
    }

  companion object {
    /**
     * Eight tiles chunked by four give two rows of four, matching ROWS; filtering
     * runs before chunking, so hidden tiles pull later ones forward.
     */
    const val COLUMNS = 4
    const val ROWS = 2

    /** The full grid in declaration order: wake sleep weather clock todos camera quick actions settings. */
    fun rows(): List<List<MenuTile>> = entries.chunked(COLUMNS)

    /** The grid filtered to the visible tiles. */
    fun rows(settings: CompanionSettings): List<List<MenuTile>> =
      entries.filter { it.visible(settings) }.chunked(COLUMNS)
  }
}
