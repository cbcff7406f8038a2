package app.service

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The owner of a running tunnel: the core's exit code arrives on [events].
 */
interface TunnelOwner {
    /**
     * In TunnelService this channel is conflated, so only the latest code waits to be read.
     */
    val events: ReceiveChannel<Int>
}
