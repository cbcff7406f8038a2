/*
 * Starts TunnelService by hand with a given config. It copies the file to leaf.conf, tells every
 * registered callback that the active network is available, and waits up to five seconds for the
 * service to stop itself. It then destroys the service and gives the core's threads time to end.
 */
package com.evlatix.seal

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start (README): does the host's part for TunnelService with the config file given as
 * -Dtunnel.config. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class TunnelStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val config = File(System.getProperty("tunnel.config", ""))
        // copyTo does not overwrite, so it throws if leaf.conf is already there; with no config
        // file the service starts without one.
        if (config.isFile) config.copyTo(File(app.filesDir, "leaf.conf")) else println("No config file: $config")
        val controller = Robolectric.buildService(TunnelService::class.java).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.activeNetwork?.let { network -> shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) } }

        val deadline = System.currentTimeMillis() + 5000
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(100)
        println(if (shadowOf(controller.get()).isStoppedBySelf) "TunnelService stopped itself" else "Stopping TunnelService")
        controller.destroy()
        // Waits up to two seconds for each leaf-core thread.
        Thread.getAllStackTraces().keys.filter { it.name == "leaf-core" }.forEach { it.join(2000) }
    }
}
