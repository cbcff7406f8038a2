/*
 * Writes one long under the given key through the repository context's DataStore, as a single edit
 * transaction each time run is called.
 */
package app.settings

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

class SaveLongTask(private val key: String, private val settings: SettingsRepository, private val value: Long) {
    suspend fun run() {
        val prefKey = longPreferencesKey(key)
        settings.context.dataStore.edit { it[prefKey] = value }
    }
}
