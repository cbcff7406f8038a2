/*
 * Checks that each save task writes its value into the shared preferences DataStore under the key
 * it was given. It covers doubles, booleans, longs and three kinds of string task, reading the
 * stored preferences back once all the tasks have run.
 */
package app.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun eachTaskStoresItsValueUnderItsKey() = runBlocking {
        val settings = SettingsRepository(RuntimeEnvironment.getApplication())
        SaveDoubleTask("ratio", settings, 0.5).run()
        SaveFlagTask("enabled", settings, true).run()
        SaveLongTask("since", settings, 42L).run()
        // The string tasks take the repository first, then the key and the value.
        SaveStringPair(settings, "server", "a").run()
        SaveStringPairAlt(settings, "mode", "b").run()
        SaveStringPairLater(settings, "route", "c").run()

        // Reads through the context's cached store, the one SettingsRepository edits, so every
        // value the tasks wrote is seen.
        val stored = settings.context.dataStore.data.first()
        assertEquals(0.5, stored[doublePreferencesKey("ratio")])
        assertEquals(true, stored[booleanPreferencesKey("enabled")])
        assertEquals(42L, stored[longPreferencesKey("since")])
        assertEquals(listOf("a", "b", "c"), listOf("server", "mode", "route").map { stored[stringPreferencesKey(it)] })
    }
}
