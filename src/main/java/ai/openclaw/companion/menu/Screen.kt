/*
 * Defines the closed set of navigation destinations as singleton data objects, each with a display
 * title. NavState keeps a back stack of them rooted at Face and compares entries by equality, and
 * MenuTile shows a destination's title as its tile label.
 */
package ai.openclaw.companion.menu

/** Navigation destinations, each with a title. */
sealed interface Screen {
  /**
   * Used as the tile label when the screen is a MenuTile destination.
   */
  val title: String

  data object Face : Screen { override val title = "Companion" }

  data object MainMenu : Screen { override val title = "Menü" }

  data object Weather : Screen { override val title = "Wetter" }

  data object Clock : Screen { override val title = "Uhr" }

  data object Todos : Screen { override val title = "Todos" }

  data object Camera : Screen { override val title = "Kamera" }

  data object Settings : Screen { override val title = "Einstellungen" }

  /** The quick-actions panel. */
  data object QuickActions : Screen { override val title = "Schnellzugriff" }

  data object Wake : Screen { override val title = "Wach" }

  data object Sleep : Screen { override val title = "Schlaf" }

  /** First-run walkthrough. */
  data object Onboarding : Screen { override val title = "Einrichten" }

  /** Pairing screen. */
  data object Pairing : Screen { override val title = "Koppeln" }
}
