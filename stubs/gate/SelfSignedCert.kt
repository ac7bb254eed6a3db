// Stand-in for the machine's FIDO gate (the real one cannot be had here): a self-signed P-256
// certificate made at start with a minimal DER writer (JDK only, no BouncyCastle).
package stubs.gate

import java.io.ByteArrayInputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** A fresh P-256 key and an X.509 v3 certificate for CN=[commonName], signed by itself. */
class SelfSignedCert(commonName: String, days: Int = 3650) {

    val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    val certificate: X509Certificate

    /** SHA-256 of the certificate's DER, upper-case hex (as the client pins it). */
    val thumbprint: String

    init {
        val ecdsaSha256 = der(0x30, hex("06082A8648CE3D040302"))
        val name = der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0C, commonName.toByteArray()))))
        val now = System.currentTimeMillis()
        val tbs = der(
            0x30,
            der(0xA0, der(0x02, byteArrayOf(2))), // v3
            der(0x02, byteArrayOf(1) + ByteArray(8).also { SecureRandom().nextBytes(it) }),
            ecdsaSha256,
            name,
            der(0x30, utcTime(now - 86_400_000L), utcTime(now + days * 86_400_000L)),
            name,
            keyPair.public.encoded, // SubjectPublicKeyInfo as the JDK writes it
        )
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private); update(tbs); sign()
        }
        val encoded = der(0x30, tbs, ecdsaSha256, der(0x03, byteArrayOf(0) + sig))
        certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        certificate.verify(keyPair.public)
        thumbprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02X".format(it) }
    }

    private fun utcTime(ms: Long): ByteArray {
        val f = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return der(0x17, f.format(Date(ms)).toByteArray(Charsets.US_ASCII))
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, p -> a + p }
        val n = body.size
        val len = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
        return byteArrayOf(tag.toByte()) + len + body
    }
}
