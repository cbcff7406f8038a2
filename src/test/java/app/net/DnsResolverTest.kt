/*
 * Checks DnsResolver on Robolectric networks: localhost address queries are answered through the
 * network, and other queries fail. The first test needs a started TunnelService so that the
 * tracker has a listener and a registered platform callback. It then reports a network as
 * available and takes the network back from NetworkHolder.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import com.evlatix.seal.TunnelService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Opcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.IOException
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DnsResolverTest {
    /**
     * A one-question query of class IN; opcode lets a test send something other than a standard
     * query.
     */
    private fun query(type: Int, name: String = "localhost.", opcode: Int = Opcode.QUERY) =
        Message.newQuery(Record.newRecord(Name.fromString(name), type, DClass.IN)).apply { header.opcode = opcode }

    @Test
    fun addressQueriesAreAnsweredThroughTheNetwork() {
        val controller = Robolectric.buildService(TunnelService::class.java).create().startCommand(0, 1)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // Starting the service registered exactly one platform callback; single() fails if there
        // are none or several.
        shadowOf(manager as ConnectivityManager).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(100))
        val network = runBlocking { NetworkHolder.getNetwork() }

        for ((type, address) in listOf(Type.A to "127.0.0.1", Type.AAAA to "::1")) {
            val request = query(type)
            val response = Message(runBlocking { DnsResolver.resolve(network, request.toWire()) })
            assertEquals(request.header.id, response.header.id)
            // Message.newQuery sets RD, so the response must keep RD as well as set QR.
            assertTrue(response.header.getFlag(Flags.QR.toInt()) && response.header.getFlag(Flags.RD.toInt()))
            assertEquals(request.question, response.question)
            val answers = response.getSection(Section.ANSWER)
            assertEquals(listOf(InetAddress.getByName(address)), answers.map { (it as? ARecord)?.address ?: (it as AAAARecord).address })
            assertTrue(answers.all { it.ttl == 0L })
        }
        controller.destroy()
    }

    @Test
    fun otherQueriesAreRefused() {
        // The network is passed straight in, so no service or tracker is set up here.
        val network = ShadowNetwork.newInstance(100)
        fun resolve(message: ByteArray) = runBlocking { DnsResolver.resolve(network, message) }

        assertThrows(IOException::class.java) { resolve(query(Type.PTR, "1.0.0.127.in-addr.arpa.").toWire()) }
        // Unparseable bytes, a NOTIFY opcode and an MX query are each refused with
        // UnsupportedOperationException.
        for (message in listOf(byteArrayOf(1, 2, 3), query(Type.A, opcode = Opcode.NOTIFY).toWire(), query(Type.MX).toWire())) {
            assertThrows(UnsupportedOperationException::class.java) { resolve(message) }
        }
    }
}
