/*
 * Sends NetworkLost for its network to the tracker, which ignores it unless that network is
 * current.
 */
package app.net

import android.net.Network
import kotlinx.coroutines.CoroutineScope

internal class NetworkLossWatcher(private val network: Network) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = NetworkHolder.tracker.send(NetworkLost(network))
}
