// Stand-in for the phone's Android Keystore (a device, not rebuilt here): an "AndroidKeyStore" JCA
// provider that keeps software P-256 key pairs by alias, made from a KeyGenParameterSpec, each with
// a certificate carrying its public key. Signing uses the software private key through the
// ordinary JDK providers. Installed by DeviceStandIns.install (or KeystoreStandIn.install).
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal

object KeystoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** False like most phones: a StrongBox-backed spec fails as on a phone without StrongBox. */
    @Volatile var strongBox = false

    internal class Entry(val pair: KeyPair, val cert: X509Certificate, val created: Date)

    /** The phone's keys by alias, shared by every KeyStore instance as on the device. */
    internal val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Adds the provider once, at the end of the list as Android does. A provider of the same name
     * from another Robolectric sandbox (another class loader) is replaced.
     */
    fun install(): Unit = synchronized(Security::class.java) {
        val current = Security.getProvider(NAME)
        if (current is StandInProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Forgets every key, like a wiped phone. */
    fun clear() = entries.clear()
}

private class StandInProvider : Provider(KeystoreStandIn.NAME, "1.0", "Stand-in Android Keystore (software P-256)") {
    init {
        putService(Svc(this, "KeyStore", KeystoreStandIn.NAME, StandInKeyStore::class.java.name) { StandInKeyStore() })
        putService(Svc(this, "KeyPairGenerator", "EC", StandInEcGenerator::class.java.name) { StandInEcGenerator() })
    }

    private class Svc(p: Provider, type: String, algo: String, cls: String, val make: () -> Any) :
        Provider.Service(p, type, algo, cls, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }
}

private class StandInKeyStore : KeyStoreSpi() {
    private val entries get() = KeystoreStandIn.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null) { "AndroidKeyStore loads from no stream" }
    }
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be stored")

    /**
     * The software private key itself is returned, and it signs through the JDK providers with no
     * unlock. Android's keystore instead returns a key object that holds no key material, and a
     * key made with setUserAuthenticationRequired signs only after the user authenticates. The
     * spec's user-authentication settings are never read in this stub.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.cert) }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    /**
     * Always false here, and certificate-only entries are refused below. Android's keystore does
     * accept setCertificateEntry for trusted certificates and reports them here.
     */
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.cert === cert }?.key
    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        val cert = chain?.firstOrNull() as? X509Certificate
        if (key !is PrivateKey || cert == null) throw KeyStoreException("a private key with its certificate is required")
        entries[alias] = KeystoreStandIn.Entry(KeyPair(cert.publicKey, key), cert, Date())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("encoded keys are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("certificate-only entries are not supported")
}

private class StandInEcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val s = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $params")
        // Only 256-bit keys pass in this stub, while Android's keystore also makes EC keys of 224,
        // 384 and 521 bits.
        if (s.keySize != -1 && s.keySize != 256) throw InvalidAlgorithmParameterException("only P-256 here, not ${s.keySize} bits")
        spec = s
    }

    override fun generateKeyPair(): KeyPair {
        val s = spec ?: throw IllegalStateException("not initialized")
        if (s.isStrongBoxBacked && !KeystoreStandIn.strongBox) throw StrongBoxUnavailableException("no StrongBox on this phone")
        // the JDK's own EC generator (never this provider)
        val soft = Security.getProviders("KeyPairGenerator.EC").first { it.name != KeystoreStandIn.NAME }
        val pair = KeyPairGenerator.getInstance("EC", soft).run {
            initialize(s.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }
        val cert = StandInCertificate(pair.public, s.certificateSubject, s.certificateSerialNumber, s.certificateNotBefore, s.certificateNotAfter)
        KeystoreStandIn.entries[s.keystoreAlias] = KeystoreStandIn.Entry(pair, cert, Date())
        return pair
    }
}

/** The certificate the keystore keeps beside a key: it carries the public key; no DER, no signature. */
@Suppress("OVERRIDE_DEPRECATION")
private class StandInCertificate(
    private val key: PublicKey,
    private val subject: X500Principal,
    private val serial: BigInteger,
    private val notBefore: Date,
    private val notAfter: Date,
) : X509Certificate() {
    override fun getPublicKey() = key
    override fun getSubjectX500Principal() = subject
    override fun getIssuerX500Principal() = subject
    override fun getSubjectDN() = subject
    override fun getIssuerDN() = subject
    override fun getSerialNumber() = serial
    override fun getNotBefore() = notBefore
    override fun getNotAfter() = notAfter
    override fun checkValidity() = checkValidity(Date())
    override fun checkValidity(date: Date) {
        if (date.before(notBefore) || date.after(notAfter)) throw java.security.cert.CertificateExpiredException("outside $notBefore..$notAfter")
    }
    override fun getVersion() = 3
    override fun getSigAlgName() = "SHA256withECDSA"
    override fun getSigAlgOID() = "1.2.840.10045.4.3.2"
    override fun getSigAlgParams(): ByteArray? = null
    override fun getSignature() = ByteArray(0)
    override fun getTBSCertificate(): ByteArray = throw CertificateEncodingException("stand-in certificate has no encoding")
    override fun getEncoded(): ByteArray = throw CertificateEncodingException("stand-in certificate has no encoding")
    override fun verify(key: PublicKey) = throw SignatureException("stand-in certificate carries no signature")
    override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
    override fun getIssuerUniqueID(): BooleanArray? = null
    override fun getSubjectUniqueID(): BooleanArray? = null
    override fun getKeyUsage(): BooleanArray? = null
    override fun getBasicConstraints() = -1
    override fun hasUnsupportedCriticalExtension() = false
    override fun getCriticalExtensionOIDs(): Set<String>? = null
    override fun getNonCriticalExtensionOIDs(): Set<String>? = null
    override fun getExtensionValue(oid: String?): ByteArray? = null
    override fun toString() = "StandInCertificate($subject, serial $serial, ${key.algorithm} key)"
}
