/*
 * Runs the native leaf core on its own thread and, beside it, serves a filesystem Unix socket
 * whose path is exported in SOCKET_PROTECT_PATH. Each request on that socket carries a
 * length-prefixed path, which is handed to TunnelService.protect, and the result is answered in
 * the same framing. start binds the socket and starts the listener thread before the leaf-core
 * thread. stop sets the flags, then shuts down and closes the socket, then calls the native
 * shutdown on a separate thread. The native exit code always goes to repository.N, but it reaches
 * the service callback only when stop has not run first.
 */
package com.evlatix.seal.services

import E2.A_2
import E2.m_2

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import app.tunnel.AppContext

import com.evlatix.seal.TunnelService

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class TunnelInstance(private val service: (Int) -> Unit) {

    private val repository: m_2 = A_2.a()
    private val tunnelId: Int = y2.d_2.g.b()
    /**
     * stopped is set only by stop and suppresses the exit callback in runTunnel. running ends the
     * accept loop, but the loop checks it only after each accept returns or throws.
     */
    @Volatile private var stopped: Boolean = false
    @Volatile private var running: Boolean = true
    /**
     * Holds the bound listening socket so that stop can shut it down and close it.
     */
    @Volatile private var socket: LocalSocket? = null

    /**
     * Native entry points from the library loaded in init, called with this instance's tunnelId.
     */
    private external fun leafRun(id: Int, configPath: String): Int
    private external fun leafShutdown(id: Int): Boolean

    init {
        System.loadLibrary("leaf")
    }

    companion object {
        @JvmStatic
        fun runTunnel(instance: TunnelInstance, configFile: File) {
            // This runs on the leaf-core thread. If stop set stopped before leafRun returned, the
            // code is logged and stored but the service is not told.
            val exitCode = instance.leafRun(instance.tunnelId, configFile.absolutePath)
            T2.d_2.a.i("leafRun returned $exitCode, shuttingDown=${instance.stopped}")
            instance.repository.N(exitCode)
            if (!instance.stopped) {
                instance.service(exitCode)
            }
        }

        @JvmStatic
        fun shutdownLeaf(instance: TunnelInstance) {
            instance.leafShutdown(instance.tunnelId)
        }
    }

    @Throws(ErrnoException::class, IOException::class)
    fun start(tunnelService: TunnelService, configFile: File, templateFile: File) {
        T2.d_2.a.f("start process")

        // Any existing socket file is deleted first, because binding a filesystem socket fails
        // when the path already exists.
        val socketPath =
            File(AppContext.get().noBackupFilesDir, "socket_protect.sock")
                .apply { delete() }.absolutePath
        Os.setenv("SOCKET_PROTECT_PATH", socketPath, true)
        T2.d_2.a.f(socketPath)

        val serverSocket =
            LocalSocket().also {
                it.bind(
                    LocalSocketAddress(
                        socketPath,
                        LocalSocketAddress.Namespace.FILESYSTEM,
                    ),
                )
            }.also { socket = it }

        // Wraps the already bound descriptor so the socket can accept clients without binding
        // again.
        val listener = LocalServerSocket(serverSocket.fileDescriptor)

        T2.d_2.a.f("protect socket listening")
        thread(start = true, name = "protect-socket") {
            while (running) {
                var clientSocket: LocalSocket? = null
                try {
                    clientSocket = listener.accept()
                    // A 2000 ms read timeout stops a stalled client from holding the single
                    // listener thread indefinitely.
                    clientSocket.soTimeout = 2000

                    val input = clientSocket.inputStream
                    val lenBuf = ByteArray(4)

                    var n = 0
                    while (n < 4) {
                        val r = input.read(lenBuf, n, 4 - n)
                        if (r < 0) throw IOException("received data is less than expected")
                        n += r
                    }

                    // Big-endian 32-bit length. For example, bytes 00 00 01 02 give 258.
                    val pathLen =
                        ((lenBuf[0].toInt() and 0xFF) shl 24) or
                            ((lenBuf[1].toInt() and 0xFF) shl 16) or
                            ((lenBuf[2].toInt() and 0xFF) shl 8) or
                            (lenBuf[3].toInt() and 0xFF)

                    // If the first byte is 0x80 or above, the length is negative and ByteArray
                    // throws. The catch logs this and the client is closed.
                    val pathBuf = ByteArray(pathLen)
                    var p = 0
                    while (p < pathLen) {
                        val r = input.read(pathBuf, p, pathLen - p)
                        if (r < 0) throw IOException("received data is less than expected")
                        p += r
                    }

                    // Decoded with the platform default charset.
                    val path = String(pathBuf)
                    val ok = tunnelService.protect(path)

                    val output = clientSocket.outputStream
                    if (ok) {
                        // Success: write length 1 and the marker 0xEF.
                        output.write(byteArrayOf(0, 0, 0, 1))
                        output.write(byteArrayOf(0xEF.toByte()))
                    } else {
                        // Failure: write length 0 only.
                        output.write(byteArrayOf(0, 0, 0, 0))
                    }
                    output.flush()
                } catch (e: Throwable) {
                    // Any error is logged and affects only this client. The loop goes on to the
                    // next accept.
                    T2.d_2.a.j(e)
                } finally {
                    try {
                        // The client is closed on every path, success or failure.
                        clientSocket?.close()
                    } catch (e: Throwable) {
                        T2.d_2.a.j(e)
                    }
                }
            }
        }
        // Started after the listener thread, so the protect socket is already bound and
        // SOCKET_PROTECT_PATH is already set.
        thread(start = true, name = "leaf-core") {
            runTunnel(this@TunnelInstance, configFile)
        }
    }

    /**
     * Waits up to [timeout] ms for the repository to report a non-null value,
     * returning false on timeout.
     */
    suspend fun awaitConnection(timeout: Long): Boolean {
        // A timeout of zero or less gives null at once, so the result is false.
        return withTimeoutOrNull(timeout) {
            repository.E().first { it != null }
        } != null
    }

    fun stop() {
        T2.d_2.a.f("tunnelInstance stop ")

        // Set before the native shutdown, so a later return from leafRun does not trigger the
        // service callback.
        stopped = true
        running = false

        socket?.fileDescriptor?.let { fd ->
            if (fd.valid()) {
                try {
                    // The socket is shut down before it is closed, so an accept blocked on it can
                    // fail and the listener loop can see running as false.
                    Os.shutdown(fd, OsConstants.SHUT_RDWR)
                } catch (e: ErrnoException) {
                    when (e.errno) {
                        // These errors mean the socket is already closed or not connected, so they
                        // are ignored.
                        OsConstants.EBADF, OsConstants.ENOTCONN -> {
                            // benign
                        }
                        else -> {
                            T2.d_2.a.j(e)
                        }
                    }
                }
            }
        }

        socket?.close()
        socket = null

        // The native shutdown runs off the caller's thread, so stop returns at once. Because the
        // thread is non-daemon, the JVM waits for it to finish.
        thread(start = true, isDaemon = false) {
            shutdownLeaf(this@TunnelInstance)
        }
    }
}
