/*
 * Passes one string key and value to the repository's putString when run is called.
 */
package app.settings

class SaveStringPairLater(private val settings: SettingsRepository, private val key: String, private val value: String) {
    suspend fun run() {
        settings.putString(key, value)
    }
}
