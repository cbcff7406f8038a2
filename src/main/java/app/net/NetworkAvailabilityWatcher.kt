/*
 * Reports its network as available by sending a NetworkAvailable event to the tracker actor.
 */
package app.net

import android.net.Network
import kotlinx.coroutines.CoroutineScope

internal class NetworkAvailabilityWatcher(private val network: Network) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = NetworkHolder.tracker.send(NetworkAvailable(network))
}
