package ai.openclaw.companion.state

/** The screen timeout choice. `null` [minutes] means "Nie" (never). */
enum class ScreenTimeout(val minutes: Int?, val label: String) {
    MIN_1(1, "1 Min"),
    MIN_5(5, "5 Min"),
    MIN_15(15, "15 Min"),
    MIN_30(30, "30 Min"),
    /**
     * NEVER has null minutes, so callers must handle the no-timeout case.
     */
    NEVER(null, "Nie"),
}
