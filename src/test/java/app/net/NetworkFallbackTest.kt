/*
 * Checks that on API 23 the tracker still gives a network when the platform refuses its request.
 * The shadow ConnectivityManager throws SecurityException from requestNetwork, and getNetwork must
 * then return the manager's active network.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import com.evlatix.seal.TunnelService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.util.ReflectionHelpers

/** Alone in its JVM: the fallback holds for the process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkFallbackTest.RefusingConnectivityManager::class])
class NetworkFallbackTest {
    /**
     * Used in place of Robolectric's ConnectivityManager shadow for this class only, through the
     * Config annotation above.
     */
    @Implements(ConnectivityManager::class)
    class RefusingConnectivityManager : ShadowConnectivityManager() {
        @Implementation
        override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback): Unit =
            throw SecurityException()
    }

    @Test
    fun refusedRequestBelowApi24FallsBackToActiveNetwork() {
        // Set before the service starts, so the level the code reads is below 24.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        Robolectric.buildService(TunnelService::class.java).create().startCommand(0, 1)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A fallback that never completes fails after two seconds instead of hanging the run.
        assertEquals(manager.activeNetwork, runBlocking { withTimeout(2000) { NetworkHolder.getNetwork() } })
    }
}
