/*
 * Adapts the state-layer settings repository for network code and shares its DataStore. Settings
 * are mapped to GatewaySettings, and each setter delegates after turning nulls into empty strings
 * or skipping blank input.
 */
package ai.openclaw.companion.network

import ai.openclaw.companion.state.SettingsRepository as CompanionSettingsRepository
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val dataStore: DataStore<Preferences>) {
  val companionSettings = CompanionSettingsRepository(dataStore)

  val settings: Flow<GatewaySettings> = companionSettings.settings.map { GatewaySettings.from(it) }

  suspend fun setLastGatewayUrl(url: String?) {
    // A null URL is stored as an empty string, so passing null and passing an empty string have
    // the same effect.
    companionSettings.setGatewayUrl(url ?: "")
  }

  suspend fun setSessionKey(sessionKey: String?) {
    companionSettings.setSessionKey(sessionKey ?: "")
  }

  suspend fun setVerboseLogging(enabled: Boolean) {
    companionSettings.setVerboseLogging(enabled)
  }

  suspend fun setWakeWordAutostart(enabled: Boolean) {
    companionSettings.setAutoStart(enabled)
  }

  suspend fun setWakePhrase(phrase: String?) {
    // Null or blank phrases are ignored, so the stored phrase stays unchanged rather than being
    // cleared.
    phrase?.takeIf { it.isNotBlank() }?.let { companionSettings.setWakePhrase(it) }
  }

  companion object {
    /**
     * Builds on the DataStore from the state repository's factory, so both repositories read and
     * write the same preferences.
     */
    fun from(context: Context): SettingsRepository =
      SettingsRepository(CompanionSettingsRepository.dataStore(context))
  }
}
