/*
 * Answers DNS queries given as raw wire bytes. The request is parsed with dnsjava, A and AAAA
 * questions are answered from a host lookup bound to a Network, PTR questions by a reverse lookup,
 * and the reply is serialized back to bytes. resolve passes forbidPtr as true, so a PTR question
 * sent through it fails with an IOException.
 */
package app.net

import android.net.Network
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Opcode
import org.xbill.DNS.PTRRecord
import org.xbill.DNS.Record
import org.xbill.DNS.ReverseMap
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object DnsResolver : Resolver() {
    /**
     * Shared with HostResolver so that all blocking lookups run on the IO pool.
     */
    internal val queryDispatcher by lazy { Dispatchers.IO }

    override suspend fun resolve(
        network: Network,
        message: ByteArray,
    ) = parseDnsMessage(message, true, HostResolver(network))

    private suspend fun parseDnsMessage(
        message: ByteArray,
        forbidPtr: Boolean,
        resolveHost: suspend (String) -> Array<InetAddress>,
    ): ByteArray {
        // Decode request
        val request = try {
            // Malformed input is rethrown as UnsupportedOperationException, the same type used for
            // a bad opcode or query type, so callers see one kind of failure for requests they
            // cannot answer.
            Message(message)
        } catch (e: IOException) {
            throw UnsupportedOperationException(e)
        }
        // Only standard queries are supported
        val opcode = request.header.opcode
        if (opcode != Opcode.QUERY) {
            throw UnsupportedOperationException("Unsupported opcode $opcode")
        }
        val question = request.question
        // Only the first question is answered. A request with no question gives a null type and
        // falls to the else branch.
        return when (val type = question?.type) {
            Type.A, Type.AAAA -> {
                // canonicalize lowercases the name and toString(true) drops the final dot, so
                // "Example.COM." is looked up as "example.com".
                val host = question!!.name.canonicalize().toString(true)
                buildAddressResponse(
                    newResponse(request),
                    question,
                    resolveHost(host),
                    type == Type.A,
                )
            }
            Type.PTR -> {
                if (forbidPtr) {
                    throw IOException(UnsupportedOperationException("Network unspecified"))
                }

                // Execute PTR
                val address = try {
                    // fromName maps an in-addr.arpa or ip6.arpa name back to an address and throws
                    // for other names.
                    ReverseMap.fromName(question!!.name)
                } catch (e: IOException) {
                    throw UnsupportedOperationException(e)
                }

                val hostName = withContext(queryDispatcher) {
                    lookupAddress(address)
                }

                buildPtrResponse(request, question!!, address, hostName)
            }
            else -> throw UnsupportedOperationException("Unsupported query type $type")
        }
    }

    private fun buildAddressResponse(
        response: Message,
        question: Record,
        addresses: Array<InetAddress>,
        ipv4: Boolean,
    ) = addresses.filter {
        if (ipv4) it is Inet4Address else it is Inet6Address
    }.map {
        if (it is Inet4Address) ARecord(question.name, DClass.IN, 0, it) else {
            AAAARecord(question.name, DClass.IN, 0, it as? Inet6Address ?: error("Unsupported address $it"))
        }
    }.fold(response) { response, record ->
        response.addRecord(record, Section.ANSWER)
        // addRecord changes the message in place, so the same Message is passed on as the
        // accumulator.
        response
    }.toWire()

    private fun buildPtrResponse(
        request: Message,
        question: Record,
        address: InetAddress,
        hostName: String,
    ): ByteArray {
        // No answer when the address has no name of its own
        val target = if (hostName == address.hostAddress) null else Name.fromString("$hostName.")
        return newResponse(request).apply {
            if (target != null) {
                addRecord(PTRRecord(question.name, DClass.IN, 0, target), Section.ANSWER)
            }
        }.toWire()
    }
}
