package ai.openclaw.companion.widgets

/**
 * The configurable quick actions the widget can render. The user's chosen order is
 * stored as a comma-separated id list (see `QuickActionsLogic`).
 */
enum class QuickAction(val id: String, val label: String) {
  /**
   * The ids are what gets persisted; renaming one makes decode drop it from saved orders.
   */
  FLASHLIGHT("flashlight", "Taschenlampe"),
  SCREENSHOT("screenshot", "Screenshot"),
  VOLUME("volume", "Lautstärke"),
  NEXT_APPOINTMENT("next_appointment", "Nächster Termin");

  companion object {
    /** Default order: all actions. */
    val DEFAULT_ORDER: List<QuickAction> = listOf(FLASHLIGHT, SCREENSHOT, VOLUME, NEXT_APPOINTMENT)

    fun fromId(id: String): QuickAction? = entries.firstOrNull { it.id == id }
  }
}
