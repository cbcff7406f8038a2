/*
 * Forwards a NetworkUpdate for its network to the tracker, which acts only if that network is
 * current.
 */
package app.net

import android.net.Network
import kotlinx.coroutines.CoroutineScope

internal class NetworkChangeWatcher(private val network: Network) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = NetworkHolder.tracker.send(NetworkUpdate(network))
}
