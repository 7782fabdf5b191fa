package ai.openclaw.companion.state

/**
 * Schwellen der proaktiven Hinweis-Engine. Alles reine Konfiguration.
 * Defaults sind konservativ (Ruhezeit in der Nacht, wenige Hinweise).
 */
data class AutonomyConfig(
    /** Dauer-Nutzung, ab der eine Pause vorgeschlagen wird. */
    val pauseAfterMs: Long = 2 * 3_600_000L,
    /** Cooldown nach einer Pausen-Mahnung. */
    val pauseCooldownMs: Long = 45 * 60_000L,
    /** Karenzzeit nach dem Sitzungsstart. */
    val sessionStartGraceMs: Long = 10 * 60_000L,
    /** Vorlauf für Hinweise auf einen Termin. */
    val appointmentLeadMs: Long = 15 * 60_000L,
    /** Regen-Wahrscheinlichkeit (%), ab der gewarnt wird. */
    val rainProbabilityThreshold: Int = 60,
    /** Regen-Hinweis nur bis zu so vielen Stunden vorher. */
    val rainLeadHours: Int = 2,
    /** Ruhezeit in Minuten des Tages; kann über Mitternacht gehen. */
    val quietFromMinute: Int = CompanionSettings.NIGHT_START_DEFAULT_MINUTES,
    val quietUntilMinute: Int = CompanionSettings.NIGHT_END_DEFAULT_MINUTES,
    /** Höchstens so viele Hinweise pro Stunde. */
    val maxHintsPerHour: Int = 3,
    /** Nach so vielen ignorierten Hinweisen in Folge wird pausiert. */
    val ignoreStreakLimit: Int = 3,
    /** Deaktivierte Kategorien — standardmäßig keine. */
    val disabled: Set<HintCategory> = emptySet(),
    /** Welche Kategorien in der Ruhezeit durchdürfen. Standard: nur Termine. */
    val allowedAtNight: Set<HintCategory> = setOf(HintCategory.APPOINTMENT),
) {
    fun isCategoryEnabled(category: HintCategory): Boolean = category !in disabled

    /** Liegt [minuteOfDay] (0..1439) im Ruhezeit-Fenster (kann über Mitternacht gehen)? */
    fun isQuiet(minuteOfDay: Int): Boolean {
        // floorMod folds out-of-range values into 0..1439, e.g. -60 gives 1380 and 1500 gives 60.
        val m = Math.floorMod(minuteOfDay, 24 * 60)
        val from = Math.floorMod(quietFromMinute, 24 * 60)
        val until = Math.floorMod(quietUntilMinute, 24 * 60)
        // Equal bounds mean an empty window, so it is never quiet rather than quiet all day.
        if (from == until) return false
        // A window that does not wrap is half-open [from, until). Otherwise it spans midnight:
        // with the defaults 1320..1439 and 0..419 are quiet, but 420 (07:00) is not.
        return if (from < until) m in from until until
        else m >= from || m < until
    }

    companion object {
        /**
         * Only the quiet window and the disabled categories come from settings; every other field
         * is kept from base. Stored ids that match no HintCategory are dropped.
         */
        fun fromSettings(settings: CompanionSettings, base: AutonomyConfig = AutonomyConfig()): AutonomyConfig =
            base.copy(
                quietFromMinute = settings.autonomyQuietFromMinute,
                quietUntilMinute = settings.autonomyQuietUntilMinute,
                disabled = HintCategory.values()
                    .filter { it.id in settings.disabledHintCategories }
                    .toSet(),
            )
    }
}
