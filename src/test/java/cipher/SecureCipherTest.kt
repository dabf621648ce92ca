/*
 * Tests the cipher that secures stored entries in several modes, each picked by the constructor
 * used: an AES key kept encrypted by an AES/GCM cipher, an AES key wrapped by an RSA KeyCipher, a
 * migration callback, a factory fed by providers, and a logging helper. Tests share the "secure"
 * preferences file, so key persistence and deletion show through fresh instances.
 */
package cipher

import android.content.Context
import androidx.lifecycle.Completer
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.security.Key
import java.security.KeyPairGenerator
import java.util.Locale
import java.util.concurrent.Executor
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Provider
import keycipher.KeyCipher
import m2.g_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import storage.StorageManager
import storage.StorageOptions

@RunWith(RobolectricTestRunner::class)
class SecureCipherTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val options = StorageOptions("secure", false)
    private val data = "hello".toByteArray()

    /**
     * Both directions use one fixed key and IV, so a cipher built for decryption can recover the
     * key that an encrypting one stored.
     */
    private fun wrapping(mode: Int) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(ByteArray(16) { 7 }, "AES"), GCMParameterSpec(128, ByteArray(12)))
    }

    @Test
    fun modeTwoKeepsItsKeyEncryptedUntilDeleted() {
        val cipher = SecureCipher(context, wrapping(Cipher.ENCRYPT_MODE), options)
        val encrypted = cipher.encrypt(data)
        // The data key is 32 bytes, and the five bytes of "hello" encrypt to 33, leaving 28 bytes
        // of overhead.
        assertEquals(32, (cipher.key as Key).encoded.size)
        assertEquals(33, encrypted.size)
        assertArrayEquals(data, cipher.decrypt(encrypted))

        val restored = SecureCipher(context, wrapping(Cipher.DECRYPT_MODE), options)
        assertArrayEquals(data, restored.decrypt(encrypted))
        // Altering one byte must fail authentication with BadPaddingException instead of returning
        // changed plaintext.
        val changed = encrypted.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertThrows(BadPaddingException::class.java) { restored.decrypt(changed) }

        // After deleteKey a new instance makes a different key, so data from the old key no longer
        // decrypts.
        restored.deleteKey(context)
        val renewed = SecureCipher(context, wrapping(Cipher.ENCRYPT_MODE), options)
        assertThrows(BadPaddingException::class.java) { renewed.decrypt(encrypted) }
    }

    @Test
    fun modeThreeKeepsItsKeyWrappedUntilDeleted() {
        val keyCipher = KeyCipher(KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair())
        val cipher = SecureCipher(context, keyCipher, options)
        val encrypted = cipher.encrypt(data)
        // Wrapping with RSA gives a 16-byte AES key, and a new instance unwraps the stored one to
        // decrypt.
        assertEquals(16, (cipher.key as Key).encoded.size)
        assertArrayEquals(data, SecureCipher(context, keyCipher, options).decrypt(encrypted))

        cipher.deleteKey(context)
        assertThrows(BadPaddingException::class.java) { SecureCipher(context, keyCipher, options).decrypt(encrypted) }
    }

    @Test
    fun migrationSuccessCompletesWithNull() {
        val completer = Completer()
        val storage = SecureCipher(context, wrapping(Cipher.ENCRYPT_MODE), options)
        // A successful migration completes the completer with null, whatever value it was given.
        SecureCipher(StorageManager(context, options), completer, storage, "AES_GCM").onSuccess("migrated")
        assertTrue(completer.isDone)
        assertNull(completer.get())
    }

    @Test
    fun migrationFailureDeletesAllOnlyWithResetOnError() {
        val preferences = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
        val cause = Exception("unreadable")
        // Both passes refill the shared preferences first, so the false pass still starts with an
        // entry after the true pass cleared it.
        for (reset in listOf(true, false)) {
            val options = StorageOptions("secure", reset)
            val storage = SecureCipher(context, wrapping(Cipher.ENCRYPT_MODE), options)
            preferences.edit().putString("entry", "value").apply()
            val completer = Completer()
            SecureCipher(StorageManager(context, options), completer, storage, "AES_GCM").onFailure(cause)
            // With resetOnError the failure clears every entry and completes with null; otherwise
            // the completer fails with the algorithm in its message and keeps the entries.
            if (reset) {
                assertTrue(preferences.all.isEmpty())
                assertNull(completer.get())
            } else {
                val error = assertThrows(Exception::class.java) { completer.get() }
                assertEquals("Migration failed after algorithm change (AES_GCM). Enable resetOnError=true or call deleteAll().", error.message)
                assertSame(cause, error.cause)
                assertEquals("value", preferences.getString("entry", null))
            }
        }
    }

    @Test
    fun getBuildsANewModeFiveCipherFromTheProviders() {
        val executor = Executor { it.run() }
        val primary = object : g_2 {}
        val secondary = object : g_2 {}
        val callback = Completer()
        fun provider(value: Any?) = object : Provider<Any?> { override fun get() = value }
        // The completed Completer serves as a provider of callback; the factory's mode is 6, while
        // what it builds has mode 5.
        val factory = SecureCipher(provider(executor), provider(primary), Completer().apply { onSuccess(callback) }, provider(secondary), 6)

        val built = factory.get() as SecureCipher
        assertEquals(5, built.mode)
        // The provided values land in storeName, cipher, random and key in that order, and each
        // get builds a new instance.
        assertEquals(listOf(executor, primary, callback, secondary), listOf(built.storeName, built.cipher, built.random, built.key))
        assertNotSame(built, factory.get())
    }

    @Test
    fun logFormatsInTheUsLocaleAndPassesOnOnlyWithAKey() {
        val locale = Locale.getDefault()
        // Under a German locale "%.1f" would print 2,5, so the expected 2.5 shows the message is
        // formatted in the US locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            val cipher = SecureCipher(4)
            cipher.log("%d items at %.1f", 1200, 2.5)
            // With no key set, log writes nothing; once key holds a FlutterJNI, the message goes
            // to the log under its tag.
            assertTrue(ShadowLog.getLogsForTag("FlutterJNI").isEmpty())
            cipher.key = FlutterJNI()
            cipher.log("%d items at %.1f", 1200, 2.5)
            assertEquals(listOf("1200 items at 2.5"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun libraryFileIsInThePrivateLibDirectory() {
        val expected = File(context.getDir("lib", Context.MODE_PRIVATE), "libflutter.so")
        assertEquals(expected, SecureCipher(4).getLibraryFile(context))
    }
}
