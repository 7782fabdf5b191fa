/*
 * Converts between a CompanionSettings value and a DataStore Preferences map in both directions.
 * read looks up each key and passes stored strings and ints through the SettingsValidation
 * helpers. It resolves enum names through enumOrDefault, and takes the field from a freshly built
 * CompanionSettings whenever a key is absent or a value is rejected. write stores every field
 * under its key after the same normalization, so a later read mostly sees values that already pass
 * validation. The object keeps no mutable state; the caller owns the Preferences instance passed
 * in.
 */
package ai.openclaw.companion.state

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Pure mapping between the immutable [CompanionSettings] snapshot and DataStore's
 * untyped [Preferences]. No Android Context or DataStore instances needed — operates purely
 * on Preferences/MutablePreferences.
 *
 * Preference keys are owned here.
 * Low-level type mapping only ([String]/[Boolean]/[Int] keys). Name, wake-phrase,
 * minute-of-day, URL and reconnect-interval normalization is delegated to
 * [SettingsValidation]; unknown enum names fall back to the defaults.
 * Note: disabledHintCategories is stored as a CSV string serialization
 * (comma-separated, sorted), parsed back into a Set<String> on read.
 */
object SettingsCodec {
    // Identity & Persona
    val KEY_NAME = stringPreferencesKey("companion_name")
    /**
     * Enums are persisted by constant name, so renaming a constant makes existing stored values
     * fall back to the default on read. Changing any key string leaves previously stored data
     * unreachable under the new key.
     */
    val KEY_VOICE = stringPreferencesKey("voice_type")
    val KEY_MOODS = booleanPreferencesKey("moods_enabled")
    // Agency
    val KEY_AUTONOMY = booleanPreferencesKey("autonomy_enabled")
    // Wake Word
    val KEY_WAKE_WORD = booleanPreferencesKey("wake_word_enabled")
    /**
     * Stored already normalized by write; read normalizes again and handles a blank result
     * separately from a missing key.
     */
    val KEY_WAKE_PHRASE = stringPreferencesKey("wake_phrase")
    val KEY_AUTOSTART = booleanPreferencesKey("wake_word_autostart")
    // Barge-In / End-Point
    val KEY_INTERRUPT = booleanPreferencesKey("interrupt_enabled")
    // Reactive Presence
    val KEY_REACTIONS = booleanPreferencesKey("reactions_enabled")
    // Proactivity — CSV string serialization of a Set<String> (comma-separated, sorted)
    val KEY_HINT_CATEGORIES_OFF = stringPreferencesKey("autonomy_disabled_hint_categories")
    /**
     * Quiet-window bounds are minutes of the day, clamped or normalized by
     * SettingsValidation.minuteOfDay on both write and read.
     */
    val KEY_AUTONOMY_QUIET_FROM = intPreferencesKey("autonomy_quiet_from_minute")
    val KEY_AUTONOMY_QUIET_UNTIL = intPreferencesKey("autonomy_quiet_until_minute")
    // Camera
    val KEY_CAMERA_PASSIVE = booleanPreferencesKey("camera_passive")
    val KEY_CAMERA_ACTIVE = booleanPreferencesKey("camera_active")
    val KEY_CAMERA_PATTERN = booleanPreferencesKey("camera_pattern_learning")
    /**
     * Resolution is an enum name, not a numeric size.
     */
    val KEY_CAMERA_RESOLUTION = stringPreferencesKey("camera_resolution")
    // Display & Power
    val KEY_BRIGHTNESS = stringPreferencesKey("brightness_mode")
    val KEY_NIGHT_ENABLED = booleanPreferencesKey("night_mode_enabled")
    /**
     * Night window bounds use the same minute-of-day normalization as the autonomy quiet window.
     */
    val KEY_NIGHT_START = intPreferencesKey("night_start_minute")
    val KEY_NIGHT_END = intPreferencesKey("night_end_minute")
    val KEY_ALWAYS_ON = booleanPreferencesKey("always_on")
    /**
     * Timeout is stored as an enum name, not as a duration.
     */
    val KEY_TIMEOUT = stringPreferencesKey("screen_timeout")
    // Gateway & Connection
    val KEY_GATEWAY_URL = stringPreferencesKey("gateway_url")
    val KEY_RECONNECT = stringPreferencesKey("reconnect_mode")
    /**
     * Interval is normalized by SettingsValidation.reconnectInterval when written and again when
     * read.
     */
    val KEY_RECONNECT_SECONDS = intPreferencesKey("reconnect_interval_seconds")
    /**
     * Stored trimmed by write; read takes it verbatim with no validation.
     */
    val KEY_SESSION_KEY = stringPreferencesKey("session_key")
    // About
    val KEY_VERBOSE = booleanPreferencesKey("verbose_logging")
    // Widgets — presence flags
    val KEY_WIDGET_WEATHER = booleanPreferencesKey("widget_weather")
    /**
     * Widget presence flags are plain booleans with no normalization.
     */
    val KEY_WIDGET_CLOCK = booleanPreferencesKey("widget_clock")
    val KEY_WIDGET_TODO = booleanPreferencesKey("widget_todo")
    val KEY_WIDGET_CAMERA = booleanPreferencesKey("widget_camera")
    // Onboarding
    val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_completed")

    /** All persisted preference keys. */
    val ALL_KEYS: Set<Preferences.Key<*>> = setOf(
        KEY_NAME, KEY_VOICE, KEY_MOODS,
        KEY_AUTONOMY,
        KEY_WAKE_WORD, KEY_WAKE_PHRASE, KEY_AUTOSTART,
        KEY_INTERRUPT,
        KEY_REACTIONS,
        KEY_HINT_CATEGORIES_OFF, KEY_AUTONOMY_QUIET_FROM, KEY_AUTONOMY_QUIET_UNTIL,
        KEY_CAMERA_PASSIVE, KEY_CAMERA_ACTIVE, KEY_CAMERA_PATTERN, KEY_CAMERA_RESOLUTION,
        KEY_BRIGHTNESS, KEY_NIGHT_ENABLED, KEY_NIGHT_START, KEY_NIGHT_END,
        KEY_ALWAYS_ON, KEY_TIMEOUT,
        KEY_GATEWAY_URL, KEY_SESSION_KEY, KEY_RECONNECT, KEY_RECONNECT_SECONDS,
        KEY_VERBOSE,
        KEY_WIDGET_WEATHER, KEY_WIDGET_CLOCK, KEY_WIDGET_TODO, KEY_WIDGET_CAMERA,
        KEY_ONBOARDING_DONE,
    )

    /**
     * Builds a complete snapshot even from an empty Preferences map, since every field has a
     * fallback.
     */
    fun read(prefs: Preferences): CompanionSettings {
        // d provides the absent-key defaults. When a stored wake phrase normalizes to blank, the
        // fallback is SettingsValidation.wakePhrase(defaults.name), not defaults.wakePhrase. A missing key still
        // yields defaults.wakePhrase, so the two cases can differ.
        val defaults = CompanionSettings()
        // Name: a stored value that SettingsValidation.name reduces to an empty string falls back
        // to defaults.name, just like a missing key. Hint categories: the CSV is split on commas,
        // trimmed and emptied entries dropped, so " a,,b " becomes {"a", "b"}. A stored empty
        // string becomes an empty set rather than the defaults, so an explicitly cleared set stays
        // cleared. A category containing a comma would be read back as two. Gateway URL: the
        // normalized value survives only if isGatewayUrlValid accepts it; otherwise
        // defaults.gatewayUrl is used.
        return CompanionSettings(
            name = prefs[KEY_NAME]?.let { SettingsValidation.name(it).takeIf { n -> n.isNotEmpty() } ?: defaults.name } ?: defaults.name,
            voice = enumOrDefault(prefs[KEY_VOICE], defaults.voice),
            moodsEnabled = prefs[KEY_MOODS] ?: defaults.moodsEnabled,
            autonomyEnabled = prefs[KEY_AUTONOMY] ?: defaults.autonomyEnabled,
            wakeWordEnabled = prefs[KEY_WAKE_WORD] ?: defaults.wakeWordEnabled,
            wakePhrase = prefs[KEY_WAKE_PHRASE]?.let { phrase -> SettingsValidation.wakePhrase(phrase).takeIf { it.isNotBlank() } ?: SettingsValidation.wakePhrase(defaults.name) } ?: defaults.wakePhrase,
            autoStart = prefs[KEY_AUTOSTART] ?: defaults.autoStart,
            interruptEnabled = prefs[KEY_INTERRUPT] ?: defaults.interruptEnabled,
            reactionsEnabled = prefs[KEY_REACTIONS] ?: defaults.reactionsEnabled,
            disabledHintCategories = prefs[KEY_HINT_CATEGORIES_OFF]
                ?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet()
                ?: defaults.disabledHintCategories,
            autonomyQuietFromMinute = prefs[KEY_AUTONOMY_QUIET_FROM]?.let(SettingsValidation::minuteOfDay) ?: defaults.autonomyQuietFromMinute,
            autonomyQuietUntilMinute = prefs[KEY_AUTONOMY_QUIET_UNTIL]?.let(SettingsValidation::minuteOfDay) ?: defaults.autonomyQuietUntilMinute,
            cameraPassive = prefs[KEY_CAMERA_PASSIVE] ?: defaults.cameraPassive,
            cameraActive = prefs[KEY_CAMERA_ACTIVE] ?: defaults.cameraActive,
            cameraPatternLearning = prefs[KEY_CAMERA_PATTERN] ?: defaults.cameraPatternLearning,
            cameraResolution = enumOrDefault(prefs[KEY_CAMERA_RESOLUTION], defaults.cameraResolution),
            brightness = enumOrDefault(prefs[KEY_BRIGHTNESS], defaults.brightness),
            nightModeEnabled = prefs[KEY_NIGHT_ENABLED] ?: defaults.nightModeEnabled,
            nightStartMinute = prefs[KEY_NIGHT_START]?.let(SettingsValidation::minuteOfDay) ?: defaults.nightStartMinute,
            nightEndMinute = prefs[KEY_NIGHT_END]?.let(SettingsValidation::minuteOfDay) ?: defaults.nightEndMinute,
            alwaysOn = prefs[KEY_ALWAYS_ON] ?: defaults.alwaysOn,
            screenTimeout = enumOrDefault(prefs[KEY_TIMEOUT], defaults.screenTimeout),
            gatewayUrl = prefs[KEY_GATEWAY_URL]?.let { SettingsValidation.gatewayUrl(it).takeIf(SettingsValidation::isGatewayUrlValid) } ?: defaults.gatewayUrl,
            reconnect = enumOrDefault(prefs[KEY_RECONNECT], defaults.reconnect),
            reconnectIntervalSeconds = prefs[KEY_RECONNECT_SECONDS]?.let(SettingsValidation::reconnectInterval) ?: defaults.reconnectIntervalSeconds,
            sessionKey = prefs[KEY_SESSION_KEY] ?: defaults.sessionKey,
            verboseLogging = prefs[KEY_VERBOSE] ?: defaults.verboseLogging,
            weatherWidget = prefs[KEY_WIDGET_WEATHER] ?: defaults.weatherWidget,
            clockWidget = prefs[KEY_WIDGET_CLOCK] ?: defaults.clockWidget,
            todoWidget = prefs[KEY_WIDGET_TODO] ?: defaults.todoWidget,
            cameraWidget = prefs[KEY_WIDGET_CAMERA] ?: defaults.cameraWidget,
            onboardingCompleted = prefs[KEY_ONBOARDING_DONE] ?: defaults.onboardingCompleted,
        )
    }

    /**
     * Overwrites every key listed in ALL_KEYS; any other keys in prefs are left untouched. Each
     * value is normalized before storing rather than trusting the snapshot.
     */
    fun write(prefs: MutablePreferences, settings: CompanionSettings) {
        // Normalized here; if the result is empty, read replaces it with the default name.
        prefs[KEY_NAME] = SettingsValidation.name(settings.name)
        // Enum fields are stored as their name so enumOrDefault can resolve them on read.
        prefs[KEY_VOICE] = settings.voice.name
        prefs[KEY_MOODS] = settings.moodsEnabled
        prefs[KEY_AUTONOMY] = settings.autonomyEnabled
        prefs[KEY_WAKE_WORD] = settings.wakeWordEnabled
        // A phrase that normalizes to blank is still written; read then derives a phrase from the
        // default name.
        prefs[KEY_WAKE_PHRASE] = SettingsValidation.wakePhrase(settings.wakePhrase)
        prefs[KEY_AUTOSTART] = settings.autoStart
        prefs[KEY_INTERRUPT] = settings.interruptEnabled
        // Boolean toggles are stored as-is.
        prefs[KEY_REACTIONS] = settings.reactionsEnabled
        // Store categories as a CSV string serialization, sorted for a deterministic order.
        prefs[KEY_HINT_CATEGORIES_OFF] = settings.disabledHintCategories
            .sorted()
            .joinToString(",")
        // Both quiet-window bounds are normalized independently; no ordering between them is
        // enforced here.
        prefs[KEY_AUTONOMY_QUIET_FROM] = SettingsValidation.minuteOfDay(settings.autonomyQuietFromMinute)
        prefs[KEY_AUTONOMY_QUIET_UNTIL] = SettingsValidation.minuteOfDay(settings.autonomyQuietUntilMinute)
        prefs[KEY_CAMERA_PASSIVE] = settings.cameraPassive
        prefs[KEY_CAMERA_ACTIVE] = settings.cameraActive
        prefs[KEY_CAMERA_PATTERN] = settings.cameraPatternLearning
        // Stored as the constant name, matched exactly on read.
        prefs[KEY_CAMERA_RESOLUTION] = settings.cameraResolution.name
        prefs[KEY_BRIGHTNESS] = settings.brightness.name
        prefs[KEY_NIGHT_ENABLED] = settings.nightModeEnabled
        // Night bounds are normalized independently, so start may be after end.
        prefs[KEY_NIGHT_START] = SettingsValidation.minuteOfDay(settings.nightStartMinute)
        prefs[KEY_NIGHT_END] = SettingsValidation.minuteOfDay(settings.nightEndMinute)
        prefs[KEY_ALWAYS_ON] = settings.alwaysOn
        prefs[KEY_TIMEOUT] = settings.screenTimeout.name
        // Normalize first, then validate the normalized form, mirroring the order read uses.
        val safeGatewayUrl = SettingsValidation.gatewayUrl(settings.gatewayUrl)
        // An invalid URL is replaced by an empty string, which clears any previously stored URL
        // instead of keeping it. On read that empty string yields defaults.gatewayUrl unless it
        // passes validation.
        prefs[KEY_GATEWAY_URL] = if (SettingsValidation.isGatewayUrlValid(safeGatewayUrl)) safeGatewayUrl else ""
        prefs[KEY_RECONNECT] = settings.reconnect.name
        // Same normalization read applies, so the stored interval round-trips unchanged.
        prefs[KEY_RECONNECT_SECONDS] = SettingsValidation.reconnectInterval(settings.reconnectIntervalSeconds)
        // Only surrounding whitespace is removed; an empty key is stored as an empty string.
        prefs[KEY_SESSION_KEY] = settings.sessionKey.trim()
        prefs[KEY_VERBOSE] = settings.verboseLogging
        // Widget flags are written unconditionally alongside every other key.
        prefs[KEY_WIDGET_WEATHER] = settings.weatherWidget
        prefs[KEY_WIDGET_CLOCK] = settings.clockWidget
        prefs[KEY_WIDGET_TODO] = settings.todoWidget
        prefs[KEY_WIDGET_CAMERA] = settings.cameraWidget
        // The onboarding flag is written last, but write runs all assignments on the same
        // MutablePreferences, so their order has no effect on the result.
        prefs[KEY_ONBOARDING_DONE] = settings.onboardingCompleted
    }

    // Resolves an enum constant by name; missing or unknown names yield the default.
    private inline fun <reified E : Enum<E>> enumOrDefault(raw: String?, default: E): E =
        if (raw != null) enumValues<E>().firstOrNull { it.name == raw } ?: default else default
}
