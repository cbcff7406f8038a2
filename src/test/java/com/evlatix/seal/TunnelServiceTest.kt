/*
 * Runs TunnelService under Robolectric with the core and its shadows. It checks a normal run and
 * shutdown, the refusal of a path that names no socket at the protect socket, and the self-stop
 * when the core exits without its config. Each test writes or deletes leaf.conf before starting
 * and reads the core's exit code by reflection from the instance's private state repository.
 */
package com.evlatix.seal

import E2.m_2
import com.evlatix.seal.services.TunnelInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val config = File(RuntimeEnvironment.getApplication().filesDir, "leaf.conf")

    private fun startService(): ServiceController<TunnelService> =
        Robolectric.buildService(TunnelService::class.java).create().startCommand(0, 1)

    /**
     * Reads the service's private instance field, set by the start command.
     */
    private val ServiceController<TunnelService>.instance: TunnelInstance
        get() = ReflectionHelpers.getField(get(), "instance")

    private fun exitCode(instance: TunnelInstance) = runBlocking {
        // The repository starts at null, so this waits up to five seconds for the first exit code.
        withTimeout(5000) { ReflectionHelpers.getField<m_2>(instance, "repository").E().filterNotNull().first() }
    }

    @Test
    fun tunnelRunsWithProtectedSocketUntilDestroyed() {
        config.writeText("[General]\n")
        val controller = startService()
        val instance = controller.instance

        // While the core runs, the one-second wait must end with false; after destroy it must give
        // true.
        assertFalse(runBlocking { instance.awaitConnection(1000) })
        // The core's protection request went through TunnelService.protect, whose log line holds
        // the descriptor path and a true result.
        assertTrue(ShadowLog.getLogsForTag("Tunnel").any { it.msg.matches(Regex("protect /proc/self/fd/\\d+: true")) })

        // The newest thread named protect-socket, in case earlier tests left others behind.
        val acceptLoop = Thread.getAllStackTraces().keys.filter { it.name == "protect-socket" }.maxBy { it.id }
        controller.destroy()
        // The join must end within five seconds: destroying the service shuts the listening
        // socket, so its accept returns.
        acceptLoop.join(5000)
        assertFalse(acceptLoop.isAlive)
        assertEquals(0, exitCode(instance))
        assertTrue(runBlocking { instance.awaitConnection(1000) })
        // After destroy no exit code is left on events, and the service did not stop itself.
        assertTrue(controller.get().events.tryReceive().isFailure)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun pathThatNamesNoSocketIsRefused() {
        config.writeText("[General]\n")
        val controller = startService()
        val socketPath = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "socket_protect.sock").toPath()
        SocketChannel.open(UnixDomainSocketAddress.of(socketPath.toRealPath())).use { channel ->
            val path = "/proc/self/fd/999999".toByteArray()
            // A 4-byte big-endian length and then the path; this 20-byte path is sent as 00 00 00
            // 14 followed by its text.
            channel.write(ByteBuffer.allocate(4 + path.size).putInt(path.size).put(path).flip())
            val reply = ByteBuffer.allocate(4)
            // Reads until four bytes have arrived or the peer closes; the reply must be zero.
            while (reply.hasRemaining() && channel.read(reply) >= 0) Unit
            assertArrayEquals(byteArrayOf(0, 0, 0, 0), reply.array())
        }
        controller.destroy()
    }

    @Test
    fun missingConfigStopsTheService() {
        config.delete()
        // config.json exists but leaf.conf does not, so the core exits with code 1.
        File(config.parentFile, "config.json").writeText("{}")
        val controller = startService()

        assertEquals(1, exitCode(controller.instance))
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to five seconds, since the stop comes from the waiter coroutine
        // on another thread.
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }
}
