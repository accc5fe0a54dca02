// Stand-in for the device's "AndroidKeyStore" JCA provider (absent under Robolectric, and on any
// JVM): an in-memory key store plus the AES key generator that GuardCredentialStore's master key
// and the photo store ask it for, the keys made by the JDK. install() adds it only when no provider
// of that name exists. Used by the start (StartMain) and by the tests.
package stubkeystore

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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** AES keys held in memory under the alias of their KeyGenParameterSpec. */
object FakeAndroidKeyStore {
    private val keys = mutableMapOf<String, Key>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(
            object : Provider("AndroidKeyStore", "1.0", "in-memory keystore stand-in") {
                init {
                    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = Store()
                    })
                    putService(object : Service(this, "KeyGenerator", "AES", Aes::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = Aes()
                    })
                }
            },
        )
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Each call gives the current time, unlike Android's key store, which gives the date the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Aes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey {
            val wanted = spec ?: error("no KeyGenParameterSpec")
            // The key comes from the JDK's own AES generator. Its bytes can be read out, and it
            // works for any purpose or block mode. Android's key store keeps key bytes out of
            // reach and limits a key to the purposes and block modes of its KeyGenParameterSpec.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(wanted.keySize) }.generateKey()
            keys[wanted.keystoreAlias] = key
            return key
        }
    }
}
