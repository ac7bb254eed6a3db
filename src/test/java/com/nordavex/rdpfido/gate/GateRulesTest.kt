/*
 * Checks GateClient and GateApi against two kinds of HTTPS server: a GateServer started before
 * each test, and a scripted HttpsServer that answers each path from a queue of fixed JSON replies.
 * The GateServer cases cover thumbprint pinning and a gate that has gone away. The scripted cases
 * cover replies that drive GateApi's refusals and its checks on stream parameters. The scripted
 * field holds only the newest server, so each case stops its scripted server before building the
 * next, and tearDown stops whatever is left.
 */
package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.fido.Assertion
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import com.nordavex.rdpfido.fido.Registration
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gate.GateServer
import stubs.gate.SelfSignedCert

/** The pin check of GateClient and the error paths of GateApi the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class GateRulesTest {
    private lateinit var gate: GateServer
    private var scripted: HttpsServer? = null

    @Before
    fun setUp() {
        gate = GateServer(port = 0, enrollmentCode = "424242").start()
    }

    @After
    fun tearDown() {
        gate.stop()
        scripted?.stop(0)
    }

    /**
     * A gate answering each path with the replies given for it, in turn: answers the stand-in
     * never gives.
     */
    private fun scripted(vararg replies: Pair<String, String>): GateEndpoint {
        // Each reply is used once and in order, so two entries for one path answer its first and
        // its second request.
        val queue = replies.toMutableList()
        val cert = SelfSignedCert("rdp-fido-gate.local")
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("gate", cert.keyPair.private, CharArray(0), arrayOf(cert.certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { ex ->
                ex.requestBody.readAllBytes()
                // first throws when no reply is left for the path, so an unplanned request gets no
                // answer; the lock makes finding and removing the reply one step.
                val reply = synchronized(queue) { queue.first { it.first == ex.requestURI.path }.also { queue.remove(it) } }
                val out = reply.second.toByteArray()
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }
        scripted = server
        return GateEndpoint("127.0.0.1", server.address.port)
    }

    /** A key that answers every assertion with the same bytes and counts how often it is asked. */
    private class CountingKey : Authenticator {
        var asked = 0
        override val kind = "test"
        /**
         * These tests only call authorize, so makeCredential is not used.
         */
        override fun makeCredential(req: MakeCredentialRequest): Registration = throw UnsupportedOperationException()
        override fun getAssertion(req: GetAssertionRequest): Assertion {
            asked++
            return Assertion(req.allowCredentialIds.first(), ByteArray(37), byteArrayOf(1))
        }
    }

    @Test
    fun clientPinsTheThumbprintThroughItsVerifier() {
        // The certificate names rdp-fido-gate.local, not 127.0.0.1, so the verifier is what lets it in.
        val open = GateClient(GateEndpoint("127.0.0.1", gate.port)).post(GatePaths.HELLO, JSONObject())
        assertTrue(open.ok)
        // With nothing pinned the call still succeeds and reports the thumbprint it saw.
        assertEquals(gate.thumbprint, open.observedThumbprint)

        // The pin is matched without regard to case.
        val pinnedLower = GateClient(GateEndpoint("127.0.0.1", gate.port, gate.thumbprint.lowercase()))
            .post(GatePaths.HELLO, JSONObject())
        assertTrue(pinnedLower.ok)

        // Changing only the first two hex digits gives a near-miss pin, which must still be
        // refused.
        val other = "00" + gate.thumbprint.substring(2)
        val client = GateClient(GateEndpoint("127.0.0.1", gate.port, other))
        val refused = client.post(GatePaths.HELLO, JSONObject())
        assertFalse(refused.ok)
        assertTrue(refused.pinMismatch)
        assertEquals(gate.thumbprint, refused.observedThumbprint)
        assertEquals("certificate mismatch", refused.transportError)
    }

    @Test
    fun gateApiReportsMismatchRefusalsAndBadReplies() {
        val other = "00" + gate.thumbprint.substring(2)
        val pin = assertThrows(GateException::class.java) { GateApi.hello(GateEndpoint("127.0.0.1", gate.port, other)) }
        assertTrue(pin.pinMismatch)
        // A pin mismatch is not reported as a transport failure, so the two cases stay apart.
        assertFalse(pin.transportFailed)
        assertEquals(gate.thumbprint, pin.observedThumbprint)
        assertEquals("the gate's certificate does not match the pinned one", pin.message)

        // The endpoint is taken before the gate stops, so hello meets a closed port.
        val down = GateEndpoint("127.0.0.1", gate.port).also { gate.stop() }
        assertTrue(assertThrows(GateException::class.java) { GateApi.hello(down) }.transportFailed)

        // No enrolled keys: refused before the key is asked.
        val key = CountingKey()
        val empty = scripted("/v1/auth/begin" to """{"ok":true,"challenge":"AAEC","allowCredentials":[]}""")
        val none = assertThrows(GateException::class.java) { GateApi.authorize(empty, key, false) }
        assertEquals("no_credentials_enrolled", none.errorCode)
        assertEquals(0, key.asked)
        scripted?.stop(0)

        val expired = scripted(
            "/v1/auth/begin" to """{"ok":true,"challenge":"AAEC","allowCredentials":["AQID"]}""",
            "/v1/auth/finish" to """{"ok":false,"error":"gate_expired","message":"support ended"}""",
        )
        val e = assertThrows(GateException::class.java) { GateApi.authorize(expired, key, false) }
        assertEquals("gate_expired", e.errorCode)
        // The text checked is GateApi's own wording, not the message field the gate sent.
        assertTrue(e.message!!.contains("past its support year"))
        // One assertion was made, so the expiry shows up only at the finish step.
        assertEquals(1, key.asked)
        scripted?.stop(0)

        // A 32-byte ticket and a 65-byte host key pass; one byte less of the ticket does not.
        fun opened(ticket: String) =
            """{"ok":true,"ticket":"$ticket","hostKey":"BA${"A".repeat(85)}","connId":-1,"port":7441}"""
        // 43 unpadded base64 characters carry 32 bytes and 42 carry only 31, so the second reply's
        // ticket is one byte short.
        val stream = scripted("/v1/stream/open" to opened("A".repeat(43)), "/v1/stream/open" to opened("A".repeat(42)))
        val ok = GateApi.openStream(stream, StreamOpenRequest())
        assertEquals(32, ok.ticket.size)
        // -1 comes back as 0xFFFFFFFF, so connId is read as an unsigned 32-bit value held in a
        // Long.
        assertEquals(0xFFFFFFFFL, ok.connId)
        val bad = assertThrows(GateException::class.java) { GateApi.openStream(stream, StreamOpenRequest()) }
        assertEquals("the gate sent bad stream parameters", bad.message)
    }
}
