/*
 * Stand-in voor de "AndroidKeyStore"-provider van het toestel, die Robolectric niet heeft: een kleine
 * JCA-provider onder die naam die AES-sleutels per alias in het geheugen maakt en bewaart
 * (KeyGenParameterSpec wordt geaccepteerd). De testopzet en het startcommando registreren hem
 * vóór de app start, zoals het toestel hem zou hebben. Vault zelf blijft echte Keystore-code.
 */
package nl.dalnemex.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps each AES key as raw bytes in memory per alias, emptied by every register() call; the
 * Android Keystore instead keeps keys across runs, never exposes their bytes, and enforces the
 * spec's purposes and block modes, which Gen ignores here.
 */
class KeystoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in voor de Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
            Security.addProvider(KeystoreStandIn())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }

    class Gen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        /**
         * The Android Keystore refuses to initialise without a KeyGenParameterSpec; here this init
         * and the key-size one succeed, and the key then gets no alias.
         */
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { k -> alias?.let { keys[it] = k } }
    }
}
