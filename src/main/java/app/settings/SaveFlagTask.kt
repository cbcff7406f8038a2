/*
 * Writes one boolean flag under the given key through the repository context's DataStore, as a
 * single edit transaction each time run is called.
 */
package app.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

class SaveFlagTask(private val key: String, private val settings: SettingsRepository, private val flag: Boolean) {
    suspend fun run() {
        val prefKey = booleanPreferencesKey(key)
        settings.context.dataStore.edit { it[prefKey] = flag }
    }
}
