/*
 * Stores string preferences in one DataStore file under the context's files directory. The store
 * is created on first use and cached in a process-wide map under that map's lock, so every
 * repository and caller on that directory shares one store.
 */
package app.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File

class SettingsRepository(val context: Context) {
    suspend fun putString(key: String, value: String) {
        context.dataStore.edit { it[stringPreferencesKey(key)] = value }
    }
}

/**
 * Keyed by file, and no entry is ever removed, so a store lives as long as the process.
 */
private val stores = HashMap<File, DataStore<Preferences>>()

/**
 * The app's preferences; DataStore allows one instance per file, so each file's is kept.
 */
val Context.dataStore: DataStore<Preferences>
    get() = File(filesDir, "datastore/settings.preferences_pb").let { file ->
        synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } }
    }
