// Stand-in for the Android Keystore (keys kept in the device's secure hardware), which Robolectric
// lacks: a JCA provider named "AndroidKeyStore" that keeps its keys in memory for the run. The code
// that plays the device installs it, as Android does at its start. The device has no StrongBox, and
// its attestation chains end at a self-signed stand-in root.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in Android Keystore") {
    private class Entry(val key: Key, val chain: Array<Certificate>?)

    /**
     * Keys live only in this object, so each new provider starts empty and nothing survives the
     * run. A device Keystore keeps keys between app starts.
     */
    private val aliases = ConcurrentHashMap<String, Entry>()
    private val root by lazy {
        val pair = ecKeyPair(ECGenParameterSpec("secp256r1"))
        pair to certificate("Stand-in attestation root", pair.public, "Stand-in attestation root", pair.private, null)
    }

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { EcGenerator() }
        service("KeyGenerator", "AES") { AesGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, create.javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Returns the key object itself. Android gives out only handles to Keystore keys, whose
         * material cannot be read back.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = aliases[alias]?.key
        override fun engineGetCertificateChain(alias: String) = aliases[alias]?.chain
        override fun engineContainsAlias(alias: String) = aliases.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            aliases.remove(alias)
        }

        // What the modules never call.
        override fun engineGetCertificate(alias: String): Certificate = throw UnsupportedOperationException()
        /**
         * These throw here, whereas the Android Keystore supports them, aliases and size included.
         */
        override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()
        override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
        override fun engineSize(): Int = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox.")
            val pair = ecKeyPair(spec.algorithmParameterSpec)
            val (rootPair, rootCertificate) = root
            // The key description of Android key attestation: version, security levels (software),
            // the challenge, an empty unique id and empty authorization lists.
            val description = DERSequence(
                arrayOf<ASN1Encodable>(
                    ASN1Integer(4), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                    DEROctetString(spec.attestationChallenge ?: ByteArray(0)), DEROctetString(ByteArray(0)),
                    DERSequence(), DERSequence(),
                ),
            )
            val leaf = certificate(spec.keystoreAlias, pair.public, "Stand-in attestation root", rootPair.private, description)
            aliases[spec.keystoreAlias] = Entry(pair.private, arrayOf(leaf, rootCertificate))
            return pair
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            // This is a plain key that ignores the spec's block modes, paddings and purposes. The
            // Android Keystore enforces them and by default refuses a caller-chosen IV when
            // encrypting, which this key accepts.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            aliases[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    private fun ecKeyPair(curve: AlgorithmParameterSpec?): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()

    private fun certificate(
        subject: String,
        key: PublicKey,
        issuer: String,
        signer: PrivateKey,
        attestation: ASN1Encodable?,
    ): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name("CN=$issuer"), BigInteger.valueOf(now), Date(now), Date(now + 365L * 86_400_000),
            X500Name("CN=$subject"), key,
        )
        attestation?.let { builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, it) }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }
}
