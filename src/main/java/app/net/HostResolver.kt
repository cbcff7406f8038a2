/*
 * Binds a Network into the host lookup DnsResolver calls, running queryHost on its IO dispatcher.
 */
package app.net

import android.net.Network
import kotlinx.coroutines.withContext
import java.net.InetAddress

internal class HostResolver(private val network: Network) : suspend (String) -> Array<InetAddress> {
    override suspend fun invoke(host: String) = withContext(DnsResolver.queryDispatcher) {
        queryHost(network, host)
    }
}
