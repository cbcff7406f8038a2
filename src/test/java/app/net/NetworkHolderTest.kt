/*
 * Checks the network tracker's bookkeeping. The platform callback is registered for the first
 * listener and removed with the last, getNetwork waits until a network is available, and listeners
 * hear only the network the tracker holds as current.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.evlatix.seal.TunnelService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkHolderTest {
    private val callbacks = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
    ).networkCallbacks
    /**
     * Two separate service controllers, so two listeners can be added and removed.
     */
    private val services = List(2) { Robolectric.buildService(TunnelService::class.java) }

    @Test
    fun trackerFollowsListenersAndGivesTheNetwork() {
        assertEquals(0, callbacks.size)
        services.forEach { it.create().startCommand(0, 1) }
        // Two listeners still share one platform callback.
        assertEquals(1, callbacks.size)

        val request = GlobalScope.async { NetworkHolder.getNetwork() }
        // Gives the request time to reach the tracker, so that the completion checked below comes
        // from onAvailable.
        Thread.sleep(200)
        assertFalse(request.isCompleted)
        val network = ShadowNetwork.newInstance(100)
        callbacks.single().onAvailable(network)
        assertEquals(network, runBlocking { request.await() })

        services[0].destroy()
        // Removing one of two listeners keeps the callback; removing the last unregisters it.
        assertEquals(1, callbacks.size)
        services[1].destroy()
        assertEquals(0, callbacks.size)
    }

    @Test
    fun listenerHearsOnlyTheCurrentNetwork() {
        val heard = ArrayList<Network?>()
        val service = services[0].create().get()
        // Adds the listener directly, without a start command, so no core is started.
        runBlocking { NetworkHolder.tracker.send(ListenerAdded(service) { heard += it }) }
        val (current, stale) = listOf(ShadowNetwork.newInstance(100), ShadowNetwork.newInstance(101))
        callbacks.single().apply {
            onAvailable(current)
            onLost(stale)
            onCapabilitiesChanged(stale, NetworkCapabilities())
            onCapabilitiesChanged(current, NetworkCapabilities())
            onLost(current)
        }
        // current is heard on arrival and on its capability change; stale's loss and change are
        // ignored since it is not current, and current's loss gives null.
        assertEquals(listOf(current, current, null), heard)
        services[0].destroy()
    }
}
