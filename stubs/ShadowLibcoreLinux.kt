/*
 * Stand-in: Robolectric's libcore.io.Linux leaves setenv and shutdown empty. setenv sets the real
 * process environment through the core stand-in (the core reads it with getenv); shutdown closes
 * a listening local socket, so that its accept returns.
 */
package stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.FileDescriptor

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLibcoreLinux : ShadowLinux() {
    @Implementation
    fun setenv(name: String, value: String, overwrite: Boolean) {
        System.loadLibrary("leaf")
        setenvNative(name, value, overwrite)
    }

    @Implementation
    fun shutdown(fd: FileDescriptor, how: Int) {
        // Ignores how and closes the whole channel, unlike a real shutdown.
        ShadowLocalSocketImpl.servers.remove(fd)?.close()
    }

    private external fun setenvNative(name: String, value: String, overwrite: Boolean): Int
}
