package ai.openclaw.companion.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process. A second instance with this file name would fail.
 */
internal val Context.quickActionsDataStore: DataStore<Preferences> by preferencesDataStore(name = "widget_quick_actions")
