/*
 * Owns the one tracker actor and the request and main-thread handler it uses to register
 * connectivity callbacks. getNetwork normally asks the actor and suspends until a network is
 * known. Once the fallback flag is set, it reads the active network directly and throws
 * UnknownHostException if there is none.
 */
package app.net

import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import app.tunnel.connectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.actor
import java.net.UnknownHostException

/**
 * This class tracks the default network and manages network change notifications.
 */
object NetworkHolder {
    internal val tracker = GlobalScope.actor<NetworkEvent>(Dispatchers.Unconfined, block = NetworkStateTracker())
    internal val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build()
    internal val handler = Handler(Looper.getMainLooper())
    internal var fallbackRequested = false

    suspend fun getNetwork(): Network = if (fallbackRequested) {
        connectivityManager().activeNetwork ?: throw UnknownHostException()
    } else {
        val request = NetworkRequested()
        tracker.send(request)
        // The tracker completes this deferred at once if it knows a network. Otherwise it
        // completes it on the next NetworkAvailable event.
        request.deferred.await()
    }
}
