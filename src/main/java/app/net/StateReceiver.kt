/*
 * Suspends until one event arrives on the owner's events channel, then discards it.
 */
package app.net

import app.service.TunnelOwner
import kotlinx.coroutines.CoroutineScope

internal class StateReceiver(val owner: TunnelOwner) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.events.receive()
    }
}
