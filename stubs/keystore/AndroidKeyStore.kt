// Stand-in for the Android Keystore, a device service that Robolectric does not have: a JCA provider
// named "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that MasterKey and Tink call.
// Keys live in memory for the life of the process; the AES work is done by the JDK. Robolectric
// installs it (InstallAndroidKeyStore, registered in META-INF/services) before each app is created.
package keystore

import android.security.keystore.KeyGenParameterSpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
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

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }
}

/** The keys by alias, with the time each was stored. */
private val entries = ConcurrentHashMap<String, Pair<Key, Date>>()

class InMemoryKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = key to Date()
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) keySize = spec.keySize
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        // Unlike the Android Keystore, whose secret keys stay inside the keystore and give null
        // from getEncoded, this is a plain SecretKeySpec holding its bytes. The purposes, block
        // modes and padding in the spec are ignored here, whereas the real keystore enforces them.
        val bytes = ByteArray(keySize / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        entries[checkNotNull(alias)] = key to Date()
        return key
    }
}

class InstallAndroidKeyStore : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Replaced each time, so that the provider is always the one of the current sandbox.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
