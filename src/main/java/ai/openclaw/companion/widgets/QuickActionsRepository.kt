/*
 * Persists the user's ordered selection of quick actions as one encoded string in a Preferences
 * DataStore and exposes it as a flow of decoded lists. Every write goes through QuickActionsLogic
 * to turn the list into that string, and every read goes back through it to decode. Toggle and
 * move compute the new list and then store it with set.
 */
package ai.openclaw.companion.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

class QuickActionsRepository(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * The decoded list is emitted again only when it differs from the previous one, so preference
     * edits that leave it unchanged reach no collectors.
     */
    val actions: Flow<List<QuickAction>> = dataStore.data
        // Read failures fall back to empty preferences; other errors propagate.
        .catch { error ->
            if (error is IOException) {
                // Empty preferences leave the key missing, so decode is called with null.
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences -> QuickActionsLogic.decode(preferences[KEY_ORDER]) }
        .distinctUntilChanged()

    suspend fun set(actions: List<QuickAction>) {
        dataStore.edit { preferences ->
            preferences[KEY_ORDER] = QuickActionsLogic.encode(actions)
        }
    }

    /**
     * The new list is built from the caller's current list rather than re-read inside the edit, so
     * whatever that list holds replaces the stored order.
     */
    suspend fun toggle(
        action: QuickAction,
        current: List<QuickAction>,
    ) {
        set(QuickActionsLogic.toggle(current, action))
    }

    suspend fun move(
        action: QuickAction,
        direction: Int,
        current: List<QuickAction>,
    ) {
        set(QuickActionsLogic.move(current, action, direction))
    }

    /**
     * Removing the key makes actions decode null, the same as a fresh install.
     */
    suspend fun reset() {
        dataStore.edit { preferences ->
            preferences.remove(KEY_ORDER)
        }
    }

    companion object {
        fun from(context: Context): QuickActionsRepository {
            // The DataStore is reached through the application context, so the repository never
            // holds on to an activity.
            val appContext = context.applicationContext
            return QuickActionsRepository(appContext.quickActionsDataStore)
        }

        private val KEY_ORDER = stringPreferencesKey("quick_action_order")
    }
}

/**
 * The preferencesDataStore delegate keeps a single DataStore per process for this file name, which
 * all repositories created by from share.
 */
internal val Context.quickActionsDataStore: DataStore<Preferences> by preferencesDataStore(name = "widget_quick_actions")
