/*
 * Forwards each platform network event to its watcher by launching a coroutine on the Unconfined
 * dispatcher, so the watcher starts in the callback's own thread and carries on wherever it first
 * resumes.
 */
package app.net

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The platform callback of the network tracker: each event goes to the tracker actor.
 */
internal val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        GlobalScope.launch(Dispatchers.Unconfined, block = NetworkAvailabilityWatcher(network))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // The capabilities are not passed on, so the watcher gets only the network.
        GlobalScope.launch(Dispatchers.Unconfined, block = NetworkChangeWatcher(network))
    }

    override fun onLost(network: Network) {
        GlobalScope.launch(Dispatchers.Unconfined, block = NetworkLossWatcher(network))
    }
}
