/*
 * Persists the companion's settings in a Preferences DataStore and exposes them as the
 * CompanionSettings model, with SettingsCodec translating in both directions. Reads replace an
 * IOException with empty preferences, so the codec produces its defaults instead of failing; any
 * other exception still propagates. Most setters go through update, which reads and writes inside
 * one DataStore edit, so concurrent setters don't overwrite each other's fields. Several setters
 * normalize input through SettingsValidation before storing it.
 */
package ai.openclaw.companion.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The name selects the file on disk, so changing it would start from an empty store and leave
 * previously saved settings unread.
 */
private const val DATASTORE_NAME = "companion_settings"

/**
 * The delegate keeps a single DataStore per process for this name, which DataStore requires for
 * any one file.
 */
private val Context.companionSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = DATASTORE_NAME,
)

/**
 * Single source of truth для [CompanionSettings]. Все настройки
 * читаются/пишутся через этот класс — другие слои подписываются на [settings]
 * вместо прямого обращения к DataStore.
 *
 * Реализация поверх Preferences DataStore; API описан в терминах модели,
 * а не сырых ключей.
 */
class SettingsRepository(
    private val dataStore: DataStore<Preferences>,
) {

    /** Реактивный поток настроек. Эмитит новое значение при каждом изменении. */
    val settings: Flow<CompanionSettings> =
        dataStore.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .map(SettingsCodec::read)
            .distinctUntilChanged()

    /** Снимок текущих настроек (не Flow). Использовать там, где нужно значение "сейчас". */
    suspend fun current(): CompanionSettings =
        SettingsCodec.read(readPrefs())

    /** Атомарное изменение: читает модель, прогоняет через [transform], пишет обратно. */
    suspend fun update(transform: (CompanionSettings) -> CompanionSettings) {
        // edit hands the lambda the latest stored preferences and commits the result as one
        // transaction, so two setters launched together run one after the other and each sees the
        // other's change. If transform throws, edit fails and nothing is written.
        dataStore.edit { prefs ->
            SettingsCodec.write(prefs, transform(SettingsCodec.read(prefs)))
        }
    }

    /** Удобный сеттер — полностью заменить снимок настроек. */
    suspend fun save(settings: CompanionSettings) {
        // Unlike update, this does not look at the stored model first, so a change made by another
        // coroutine in between is replaced by whatever the codec writes for settings.
        dataStore.edit { SettingsCodec.write(it, settings) }
    }

    // region — точечные сеттеры

    suspend fun setName(name: String) = update { it.copy(name = SettingsValidation.name(name)) }
    // Enum and Boolean values are stored as given; only strings, minutes and the reconnect
    // interval pass through validation.
    suspend fun setVoice(voice: VoiceType) = update { it.copy(voice = voice) }
    suspend fun setMoodsEnabled(enabled: Boolean) = update { it.copy(moodsEnabled = enabled) }

    suspend fun setAutonomyEnabled(enabled: Boolean) = update { it.copy(autonomyEnabled = enabled) }

    suspend fun setWakeWordEnabled(enabled: Boolean) = update { it.copy(wakeWordEnabled = enabled) }
    suspend fun setWakePhrase(phrase: String) =
        update { it.copy(wakePhrase = SettingsValidation.wakePhrase(phrase)) }

    suspend fun setAutoStart(enabled: Boolean) = update { it.copy(autoStart = enabled) }
    suspend fun setInterruptEnabled(enabled: Boolean) = update { it.copy(interruptEnabled = enabled) }
    suspend fun setReactionsEnabled(enabled: Boolean) = update { it.copy(reactionsEnabled = enabled) }

    suspend fun setHintCategoryEnabled(category: String, enabled: Boolean) = update {
        val next = it.disabledHintCategories.toMutableSet()
        // Example: disabled {"a"} with ("b", false) becomes {"a","b"}; enabling a category that
        // isn't in the set leaves the set unchanged.
        if (enabled) next.remove(category) else next.add(category)
        it.copy(disabledHintCategories = next)
    }

    /** Начало/конец тихого режима автономности, в минутах от полуночи. */
    suspend fun setAutonomyQuietRange(fromMinute: Int, untilMinute: Int) = update {
        // Each end is normalized on its own, with no ordering check, so a start later than the end
        // (e.g. 1320 and 360, 22:00 to 06:00) is stored as is.
        it.copy(
            autonomyQuietFromMinute = SettingsValidation.minuteOfDay(fromMinute),
            autonomyQuietUntilMinute = SettingsValidation.minuteOfDay(untilMinute),
        )
    }

    suspend fun setCameraPassive(enabled: Boolean) = update { it.copy(cameraPassive = enabled) }
    suspend fun setCameraActive(enabled: Boolean) = update { it.copy(cameraActive = enabled) }
    suspend fun setCameraPatternLearning(enabled: Boolean) =
        update { it.copy(cameraPatternLearning = enabled) }
    suspend fun setCameraResolution(resolution: CameraResolution) =
        update { it.copy(cameraResolution = resolution) }

    suspend fun setBrightness(mode: BrightnessMode) = update { it.copy(brightness = mode) }

    /** Начало/конец ночного режима, в минутах от полуночи. */
    suspend fun setNightRange(startMinute: Int, endMinute: Int) = update {
        // As with the quiet range, the two ends are not checked against each other.
        it.copy(
            nightStartMinute = SettingsValidation.minuteOfDay(startMinute),
            nightEndMinute = SettingsValidation.minuteOfDay(endMinute),
        )
    }

    suspend fun setNightMode(enabled: Boolean) = update { it.copy(nightModeEnabled = enabled) }
    suspend fun setAlwaysOn(enabled: Boolean) = update { it.copy(alwaysOn = enabled) }
    suspend fun setScreenTimeout(timeout: ScreenTimeout) =
        update { it.copy(screenTimeout = timeout) }

    suspend fun setGatewayUrl(url: String) = update {
        val cleaned = SettingsValidation.gatewayUrl(url)
        // A URL that is still invalid after cleaning is stored as an empty string, which clears
        // the previous URL rather than keeping it.
        it.copy(gatewayUrl = if (SettingsValidation.isGatewayUrlValid(cleaned)) cleaned else "")
    }

    suspend fun setReconnect(mode: ReconnectMode) = update { it.copy(reconnect = mode) }
    suspend fun setReconnectIntervalSeconds(seconds: Int) = update {
        it.copy(reconnectIntervalSeconds = SettingsValidation.reconnectInterval(seconds))
    }

    // Only surrounding whitespace is removed, so an all-blank key is stored as an empty string.
    suspend fun setSessionKey(sessionKey: String) =
        update { it.copy(sessionKey = sessionKey.trim()) }

    suspend fun setVerboseLogging(enabled: Boolean) = update { it.copy(verboseLogging = enabled) }

    suspend fun setWeatherWidget(enabled: Boolean) = update { it.copy(weatherWidget = enabled) }
    suspend fun setClockWidget(enabled: Boolean) = update { it.copy(clockWidget = enabled) }
    suspend fun setTodoWidget(enabled: Boolean) = update { it.copy(todoWidget = enabled) }
    suspend fun setCameraWidget(enabled: Boolean) = update { it.copy(cameraWidget = enabled) }

    suspend fun setOnboardingCompleted(completed: Boolean) =
        update { it.copy(onboardingCompleted = completed) }

    /**
     * Сброс всех настроек к значениям по умолчанию. Флаг завершения онбординга
     * сбрасывается только если явно передать [keepOnboarding] = false.
     */
    suspend fun reset(keepOnboarding: Boolean = true) {
        dataStore.edit { prefs ->
            val onboardingDone = prefs[SettingsCodec.KEY_ONBOARDING_DONE]
            // Only the keys listed in ALL_KEYS are removed; any other entry in this DataStore
            // survives the reset.
            SettingsCodec.ALL_KEYS.forEach { prefs.remove(it) }
            // A null value means the flag was never written, so nothing is restored and the codec
            // default applies. Example: with the flag stored as true and keepOnboarding = true, it
            // is written back; with false, it stays removed.
            if (keepOnboarding && onboardingDone != null) {
                prefs[SettingsCodec.KEY_ONBOARDING_DONE] = onboardingDone
            }
        }
    }

    // endregion

    /** Текущие Preferences; при ошибке чтения (IOException) — пустые. */
    private suspend fun readPrefs(): Preferences =
        dataStore.data.catch {
            // first() takes one snapshot and stops collecting, applying the same IOException rule
            // as settings.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }.first()

    companion object {
        /** Репозиторий поверх единственного на приложение экземпляра DataStore. */
        fun from(context: Context): SettingsRepository =
            SettingsRepository(dataStore(context))

        // The extension property is reached through applicationContext, so repositories built from
        // different contexts share one store.
        fun dataStore(context: Context): DataStore<Preferences> =
            context.applicationContext.companionSettingsDataStore
    }
}
