/*
 * Voice-input states, each mapped to a fixed German display label.
 */
package ai.openclaw.companion.menu

/** Voice-input status with a user-facing label. */
enum class VoiceListenState {
    LISTENING,
    CAPTURE_UNAVAILABLE,
    NOT_RUNNING,
    DISABLED,
    ;

    /**
     * Recomputed per access; the exhaustive when needs a branch for every new constant.
     */
    val label: String
        get() = when (this) {
            LISTENING -> "Ich höre zu …"
            CAPTURE_UNAVAILABLE -> "Mikrofon nicht verfügbar"
            NOT_RUNNING -> "Sprachdienst läuft nicht"
            DISABLED -> "Sprache deaktiviert"
        }
}
