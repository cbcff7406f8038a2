package app.net

import android.net.Network
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import java.net.InetAddress

/**
 * Answers DNS queries through a given network.
 */
abstract class Resolver {
    abstract suspend fun resolve(network: Network, message: ByteArray): ByteArray

    /**
     * An empty response to the request: its id and question, QR set and RD copied.
     */
    protected fun newResponse(request: Message) = Message(request.header.id).apply {
        // QR marks the message as a response; RD is echoed only when the request set it.
        header.setFlag(Flags.QR.toInt())
        if (request.header.getFlag(Flags.RD.toInt())) header.setFlag(Flags.RD.toInt())
        // A request with no question gives a response with none.
        request.question?.let { addRecord(it, Section.QUESTION) }
    }

    /**
     * hostName may do a blocking reverse lookup when the address has no name.
     */
    protected fun lookupAddress(address: InetAddress): String = address.hostName
}

/**
 * The network's own name lookup.
 */
internal fun queryHost(network: Network, host: String): Array<InetAddress> = network.getAllByName(host)
