/*
 * Stand-in: Robolectric has no local sockets. Shadow of android.net.LocalSocketImpl on the JDK's
 * unix-domain channels; a socket's descriptor is its channel's own, so it is real and open.
 */
package stubs

import android.net.LocalSocketAddress
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channel
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
class ShadowLocalSocketImpl {
    @RealObject
    private lateinit var realObject: Any
    private var channel: SocketChannel? = null

    @Implementation
    fun bind(address: LocalSocketAddress) {
        val path = Path.of(address.name)
        // A socket path may be no longer than 107 bytes: bind a short one and link the long one to it.
        val short = Files.createTempDirectory("lsock").resolve("s")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        server.bind(UnixDomainSocketAddress.of(short))
        Files.deleteIfExists(path)
        // Unlike Android, the bound path is a symbolic link to a temporary socket.
        Files.createSymbolicLink(path, short)
        val fd = descriptor(server)
        servers[fd] = server
        ReflectionHelpers.setField(realObject, "fd", fd)
    }

    @Implementation
    protected fun accept(@ClassName("android.net.LocalSocketImpl") s: Any) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(realObject, "fd")
        val client = (servers[fd] ?: throw IOException("not listening")).accept()
        Shadow.extract<ShadowLocalSocketImpl>(s).channel = client
        ReflectionHelpers.setField(s, "fd", descriptor(client))
    }

    @Implementation
    protected fun getInputStream(): InputStream = Channels.newInputStream(channel ?: throw IOException("not connected"))

    @Implementation
    protected fun getOutputStream(): OutputStream = Channels.newOutputStream(channel ?: throw IOException("not connected"))

    @Implementation
    fun close() {
        channel?.close()
        ReflectionHelpers.setField(realObject, "fd", null)
    }

    companion object {
        /** Listening channels by descriptor: the shadow of libcore.io.Linux shuts them down. */
        val servers = ConcurrentHashMap<FileDescriptor, ServerSocketChannel>()

        private fun descriptor(channel: Channel) =
            channel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(channel) as FileDescriptor
    }
}
