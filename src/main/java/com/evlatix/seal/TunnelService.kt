/*
 * Runs the tunnel as an Android VPN service. Creation records the application context and starts a
 * background waiter that stops the service once the StateReceiver call returns. The first start
 * registers with the network tracker, so the VPN's underlying network follows the tracker's, and
 * launches one TunnelInstance whose exit code goes to events. Destruction reverses this: stop the
 * instance, unregister, then cancel the waiter and block on it.
 */
package com.evlatix.seal

import android.content.Intent
import android.net.VpnService
import app.net.JobAwaiter
import app.net.ListenerAdded
import app.net.ListenerRemoved
import app.net.NetworkEvent
import app.net.NetworkHolder
import app.net.StateReceiver
import app.service.TunnelOwner
import app.tunnel.AppContext
import com.evlatix.seal.services.TunnelInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The VPN service: runs the tunnel core and stops itself when the core exits.
 */
class TunnelService : VpnService(), TunnelOwner {
    /**
     * Conflated, so the core's trySend never waits for room and only the latest exit code is kept.
     */
    override val events = Channel<Int>(Channel.CONFLATED)
    private var instance: TunnelInstance? = null
    private lateinit var waiter: Job

    override fun onCreate() {
        super.onCreate()
        AppContext.set(this)
        waiter = CoroutineScope(Dispatchers.Default).launch {
            StateReceiver(this@TunnelService)(this)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands find the instance set, so only the first one registers and starts
        // the core.
        if (instance == null) {
            // A null network is passed as null rather than an empty array.
            track(ListenerAdded(this) { setUnderlyingNetworks(it?.let { network -> arrayOf(network) }) })
            // The core reads leaf.conf.
            instance = TunnelInstance { events.trySend(it) }.also {
                it.start(this, File(filesDir, "leaf.conf"), File(filesDir, "config.json"))
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance?.stop()
        track(ListenerRemoved(this))
        waiter.cancel()
        // Blocks in JobAwaiter on the cancelled waiter before the service finishes its own
        // destruction.
        runBlocking(block = JobAwaiter(waiter))
        super.onDestroy()
    }

    /**
     * Protects the socket that the path names, /proc/self/fd/N, from the VPN.
     */
    fun protect(path: String): Boolean {
        // The descriptor is the text after the last slash; a path such as /proc/self/fd/x gives
        // null, so the result is false and VpnService.protect is never called.
        val ok = path.substringAfterLast('/').toIntOrNull()?.let { protect(it) } ?: false
        T2.d_2.a.i("protect $path: $ok")
        return ok
    }

    private fun track(event: NetworkEvent) {
        // Sends from a new coroutine, so the caller does not wait on the tracker's mailbox.
        GlobalScope.launch(Dispatchers.Unconfined) { NetworkHolder.tracker.send(event) }
    }
}
