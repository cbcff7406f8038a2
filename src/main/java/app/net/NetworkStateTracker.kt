/*
 * Runs as the body of the NetworkHolder actor, handling events one at a time in arrival order. The
 * first listener added registers a connectivity callback chosen by API level. Removing the last
 * listener unregisters that callback and forgets the network. Availability and loss events replace
 * the current network and notify every listener. Network requests are completed at once or queued
 * until a network becomes available.
 */
package app.net

import android.net.Network
import android.os.Build
import app.tunnel.connectivityManager
import com.evlatix.seal.TunnelService
import kotlinx.coroutines.channels.ActorScope

/**
 * This class tracks default network state.
 */
internal class NetworkStateTracker : suspend (ActorScope<NetworkEvent>) -> Unit {
    /**
     * Null before the first availability event, after the current network is lost, and once every
     * listener is gone.
     */
    private var network: Network? = null
    /**
     * Requests that arrived while no network was known; the next NetworkAvailable completes and
     * clears them.
     */
    private val pending = ArrayList<NetworkRequested>()
    /**
     * Keyed by service, so adding the same service again replaces its action rather than notifying
     * it twice.
     */
    private val listeners = LinkedHashMap<TunnelService, (Network?) -> Unit>()

    override suspend fun invoke(scope: ActorScope<NetworkEvent>) {
        for (event in scope.channel) {
            when (event) {
                is ListenerAdded -> {
                    // Registers only when going from no listeners to one, which pairs with the
                    // unregister when the last listener is removed.
                    if (listeners.isEmpty()) {
                        val handler = NetworkHolder.handler
                        val request = NetworkHolder.request
                        // From API 31 and 28 the shared request is used with the main-thread
                        // handler. From 24 to 27 the callback follows the system default network
                        // instead.
                        if (Build.VERSION.SDK_INT >= 31) {
                            connectivityManager().registerBestMatchingNetworkCallback(
                                request,
                                networkCallback,
                                handler,
                            )
                        } else if (Build.VERSION.SDK_INT >= 28) {
                            connectivityManager().requestNetwork(
                                request,
                                networkCallback,
                                handler,
                            )
                        } else if (Build.VERSION.SDK_INT >= 26) {
                            connectivityManager().registerDefaultNetworkCallback(
                                networkCallback,
                                handler,
                            )
                        } else if (Build.VERSION.SDK_INT >= 24) {
                            connectivityManager().registerDefaultNetworkCallback(networkCallback)
                        } else {
                            // Below 24 there is no default network callback; a failed request
                            // switches getNetwork to the active-network path.
                            try {
                                // Cleared before each attempt so that a request that succeeds
                                // later undoes an earlier fallback.
                                NetworkHolder.fallbackRequested = false
                                connectivityManager().requestNetwork(request, networkCallback)
                            } catch (e: RuntimeException) {
                                NetworkHolder.fallbackRequested = true
                            }
                        }
                    }
                    listeners[event.service] = event.action
                    // A late listener hears the known network at once. If none is known, it waits
                    // for the next availability event.
                    network?.let(event.action)
                }
                is NetworkRequested -> {
                    // Without listeners no callback is registered that could ever complete the
                    // request.
                    check(listeners.isNotEmpty()) {
                        "Getting network without any listeners is not supported"
                    }
                    network.let {
                        if (it == null) pending += event else event.deferred.complete(it)
                    }
                }
                is ListenerRemoved -> if (listeners.remove(event.service) != null && listeners.isEmpty()) {
                    // Dropped so that the next first listener waits for a fresh availability event
                    // instead of getting an old network.
                    network = null
                    connectivityManager().unregisterNetworkCallback(networkCallback)
                }
                is NetworkAvailable -> {
                    network = event.network
                    pending.forEach { it.deferred.complete(event.network) }
                    pending.clear()
                    for (listener in listeners.values) {
                        listener(network)
                    }
                }
                is NetworkUpdate -> if (network == event.network) {
                    for (listener in listeners.values) {
                        listener(network)
                    }
                }
                is NetworkLost -> if (network == event.network) {
                    // New requests now queue until another network becomes available.
                    network = null
                    for (listener in listeners.values) {
                        listener(null)
                    }
                }
            }
        }
    }
}
