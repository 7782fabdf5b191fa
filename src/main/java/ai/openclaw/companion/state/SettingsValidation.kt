package ai.openclaw.companion.state

/** Input validation/normalisation for the settings screen. */
object SettingsValidation {
    /**
     * The companion name. Whitespace runs collapse to one space and the result
     * is capped at 24 characters; a blank input falls back to the default.
     */
    fun name(raw: String): String {
        // Trimming before collapsing keeps edge whitespace from becoming a space that counts
        // toward the 24 cap. The cap applies after collapsing, so "a    b" counts as 3 characters.
        val cleaned = raw.trim().replace(Regex("\\s+"), " ").take(CompanionSettings.MAX_NAME_LENGTH)
        return cleaned.ifEmpty { CompanionSettings.DEFAULT_NAME }
    }

    /** A non-blank name of at most 24 characters can be saved. */
    fun isNameValid(raw: String): Boolean =
        raw.trim().isNotEmpty() && raw.trim().length <= CompanionSettings.MAX_NAME_LENGTH

    /**
     * The spoken wake phrase. Whitespace runs collapse to one space and the
     * result is capped at 64 characters; a blank input falls back to the default.
     */
    fun wakePhrase(raw: String): String {
        val cleaned = raw.trim().replace(Regex("\\s+"), " ").take(CompanionSettings.MAX_WAKE_PHRASE_LENGTH)
        return cleaned.ifEmpty { CompanionSettings.DEFAULT_WAKE_PHRASE }
    }

    /**
     * A gateway URL is valid when blank (= not configured) or a plain
     * `ws://` / `wss://` endpoint with a non-empty host and no whitespace.
     */
    fun isGatewayUrlValid(raw: String): Boolean {
        val v = raw.trim()
        if (v.isEmpty()) return true
        if (!v.startsWith("ws://") && !v.startsWith("wss://")) return false
        val host = v.removePrefix("ws://").removePrefix("wss://").substringBefore('/').substringBefore('?')
        return host.isNotEmpty() && v.none { it.isWhitespace() }
    }

    /** The normalised gateway URL to persist (trimmed; empty = disconnected). */
    fun gatewayUrl(raw: String): String = raw.trim()

    /** The reconnect interval, clamped to a 5–600 s band. */
    fun reconnectInterval(seconds: Int): Int = seconds.coerceIn(5, 600)

    /** A minute-of-day normalised into `0..1439`. */
    fun minuteOfDay(raw: Int): Int = Math.floorMod(raw, 1440)

    /** Minutes-of-day → an `HH:MM` clock string. */
    fun formatClock(minuteOfDay: Int): String {
        // Normalising first wraps out-of-range input. For example, -1 becomes 1439 ("23:59"), and
        // 1500 becomes 60 ("01:00").
        val m = minuteOfDay(minuteOfDay)
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * Parse an `HH:MM` string to minutes-of-day, or null when it is not a valid
     * 24h clock.
     */
    fun parseClock(text: String): Int? {
        val parts = text.trim().split(':')
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val min = parts[1].toIntOrNull() ?: return null
        // "24:00" is rejected and one-digit parts are accepted, so "7:5" gives 425.
        return if (h in 0..23 && min in 0..59) h * 60 + min else null
    }
}
