/*
 * Writes one double under the given key through the repository context's DataStore, as a single
 * edit transaction each time run is called.
 */
package app.settings

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

class SaveDoubleTask(private val key: String, private val settings: SettingsRepository, private val value: Double) {
    suspend fun run() {
        val prefKey = doublePreferencesKey(key)
        settings.context.dataStore.edit { it[prefKey] = value }
    }
}
