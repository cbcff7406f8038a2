package app.net

import android.net.Network
import com.evlatix.seal.TunnelService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * The messages of the network tracker actor.
 */
sealed class NetworkEvent

/**
 * action gets null once the current network is lost, as NetworkHolderTest shows.
 */
class ListenerAdded(val service: TunnelService, val action: (Network?) -> Unit) : NetworkEvent()

class ListenerRemoved(val service: TunnelService) : NetworkEvent()

/**
 * Completed by the tracker with the current network; a child of the tracker, so it fails when
 * the tracker does.
 */
class NetworkRequested : NetworkEvent() {
    val deferred = CompletableDeferred<Network>(NetworkHolder.tracker as Job)
}

class NetworkAvailable(val network: Network) : NetworkEvent()

class NetworkUpdate(val network: Network) : NetworkEvent()

/**
 * A lost or updated network other than the current one reaches no listener, per NetworkHolderTest.
 */
class NetworkLost(val network: Network) : NetworkEvent()
