package ai.openclaw.companion.menu

/**
 * Back-stack navigation. The root is the face.
 */
data class NavState(val backStack: List<Screen> = listOf(Screen.Face)) {
  /**
   * backStack must be non-empty; back() never drops the last entry.
   */
  val current: Screen
    get() = backStack.last()

  val canGoBack: Boolean
    get() = backStack.size > 1

  /**
   * Re-selecting the current screen adds no duplicate entry.
   */
  fun navigate(screen: Screen): NavState =
    if (screen == current) this else copy(backStack = backStack + screen)

  fun back(): NavState =
    if (canGoBack) copy(backStack = backStack.dropLast(1)) else this

  /** Straight back to the face. */
  fun toRoot(): NavState =
    if (current == Screen.Face) this else copy(backStack = listOf(Screen.Face))

  /**
   * Replace the whole stack with [screen] as the new root.
   */
  fun replaceRoot(screen: Screen): NavState = copy(backStack = listOf(screen))
}
