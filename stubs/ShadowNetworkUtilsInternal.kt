/*
 * Stand-in: Robolectric has no VPN to protect a socket from. Shadow of
 * com.android.internal.net.NetworkUtilsInternal.protectFromVpn: true only for an open socket.
 */
package stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.file.Files
import java.nio.file.Path

@Implements(className = "com.android.internal.net.NetworkUtilsInternal", isInAndroidSdk = false)
class ShadowNetworkUtilsInternal {
    companion object {
        @JvmStatic
        @Implementation
        fun protectFromVpn(socket: Int): Boolean = try {
            // Only checks for a socket; unlike Android, routes nothing outside a VPN.
            Files.readSymbolicLink(Path.of("/proc/self/fd/$socket")).toString().startsWith("socket:")
        } catch (e: Exception) {
            false
        }
    }
}
