/*
 * Stand-in: Robolectric's android.net.Network has no getAllByName (NoSuchMethodError). This shadow
 * looks names up with the JDK's resolver (localhost and the hosts file), Robolectric's own
 * shadow of Network doing the rest.
 */
package stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
