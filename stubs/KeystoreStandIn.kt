// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks, so that
// SecureTokenStore can create, find and use its AES key in JVM tests. Not the real Keystore: keys
// are ordinary JDK AES keys held in memory, without hardware backing or access restrictions.
package de.jalnonor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object KeystoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    /** Keys by alias, shared by the KeyStore and the KeyGenerator of the provider. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Replaces any provider named "AndroidKeyStore" with a fresh, empty stand-in. */
    fun install() {
        Security.removeProvider(PROVIDER_NAME)
        keys.clear()
        Security.addProvider(KeystoreStandInProvider())
    }
}

class KeystoreStandInProvider : Provider(KeystoreStandIn.PROVIDER_NAME, "1.0", "Stand-in for AndroidKeyStore") {
    init {
        putService(SpiService(this, "KeyStore", "AndroidKeyStore", KeystoreStandInKeyStoreSpi::class.java.name))
        putService(SpiService(this, "KeyGenerator", "AES", KeystoreStandInKeyGeneratorSpi::class.java.name))
    }

    // Creates the SPI objects directly, so no class loader lookup by name is involved.
    private class SpiService(provider: Provider, type: String, algorithm: String, className: String) :
        Provider.Service(provider, type, algorithm, className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = when (type) {
            "KeyStore" -> KeystoreStandInKeyStoreSpi()
            else -> KeystoreStandInKeyGeneratorSpi()
        }
    }
}

class KeystoreStandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = KeystoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        if (stream != null) throw UnsupportedOperationException("AndroidKeyStore is loaded with null only")
    }

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    /**
     * Always throws here, while Android's AndroidKeyStore returns the date the entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()

    /**
     * Importing a key always fails here, while Android's AndroidKeyStore accepts imported keys
     * through setEntry with a KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("Keys are created with KeyGenerator")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("Keys are created with KeyGenerator")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException()
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException()
    }
}

class KeystoreStandInKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore expects a KeyGenParameterSpec")
        alias = spec.keystoreAlias
    }

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val target = alias ?: throw IllegalStateException("KeyGenerator is not initialised")
        // Ignores the key size, purposes and block modes of the KeyGenParameterSpec and always
        // makes a 256-bit AES key, while Android's AndroidKeyStore follows the spec and binds the
        // key to those purposes.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        KeystoreStandIn.keys[target] = key
        return key
    }
}
