package ai.openclaw.companion.menu

/**
 * Callbacks from the main menu.
 */
interface MainMenuActions {
    fun onTile(tile: MenuTile)
    fun onBack()
    fun onOpenSettings()
    /**
     * The default does nothing, so implementers override it only when reconnecting applies.
     */
    fun onReconnect() {}
}
