/*
 * Wraps several unrelated behaviours in one class, chosen by the `mode` each constructor sets,
 * with the four untyped fields holding different objects per mode. Modes 2 and 3 keep an AES key
 * in SharedPreferences, stored encrypted or wrapped, and use it for AES-GCM where `encrypt`
 * prepends a fresh 12-byte IV that `decrypt` splits off again. Mode 1 acts as migration callbacks
 * that report to a `Completer` and may fall back to `deleteAll`. Mode 8 runs its migration at most
 * once behind a mutex and a completion flag, and `get` builds a mode-5 instance from four
 * providers.
 */
package cipher

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.EndStore
import androidx.fragment.app.d1_2
import androidx.lifecycle.Completer
import dagger.internal.Factory
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executor
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Provider
import keycipher.KeyCipher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import m2.g_2
import q0.ActorCompletion
import q0.ConsumeLambda
import q0.Data
import q0.DataStore
import q0.InitBlock
import storage.Callbacks
import storage.StorageManager
import storage.StorageOptions

/////////////////////////////////////////////////////////////
/////
///// Wrapper for encryption classes.
/////
/////////////////////////////////////////////////////////////

class SecureCipher : Callbacks, Factory<Any?> {

    ////
    //// Ctors.
    ////
    /// AES-GCM cipher whose 256-bit key is stored encrypted with the given cipher.
    @Throws(NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    constructor(context: Context, cipher: Cipher?, options: StorageOptions) {
        // Mode 2 selects the `SecretKeySpec` branches of `encrypt`, `decrypt` and `deleteKey`.
        this.mode = 2;
        this.storeName = options.name();
        this.random = SecureRandom();
        // This cipher only processes the stored key: it decrypts an existing one or encrypts a new
        // one, so a caller-supplied cipher must already be initialised for whichever branch will
        // run.
        val secureCipher = cipher ?: Cipher.getInstance("AES/GCM/NoPadding");

        // The preferences file is named by the storage options; `storeName` keeps that name for
        // `deleteKey`.
        val preferences = context.getSharedPreferences(storeName as String?, Context.MODE_PRIVATE);
        // Null when no key has been stored yet, for example on first use or after `deleteKey`.
        val encryptedData = preferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null);
        val secretKey = if (encryptedData != null) {
            val encryptedEncoded = Base64.decode(encryptedData, Base64.DEFAULT)
            val decryptedKey = secureCipher.doFinal(encryptedEncoded)
            SecretKeySpec(decryptedKey, "AES")
        } else {
            // 32 random bytes give a 256-bit AES key.
            val newKey = ByteArray(32)
            (random as SecureRandom).nextBytes(newKey)
            val newSecretKey = SecretKeySpec(newKey, "AES")
            val encryptedKey = secureCipher.doFinal(newKey)
            val editor = preferences.edit()
            editor.putString(
                "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
                Base64.encodeToString(encryptedKey, Base64.DEFAULT)
            )
            // `apply` writes in the background; the key is usable in memory at once.
            editor.apply()
            newSecretKey
        }
        this.key = secretKey
        // A separate GCM cipher for the data, re-initialised with a new IV on every `encrypt` and
        // `decrypt` call.
        this.cipher = Cipher.getInstance("AES/GCM/NoPadding")
    }

    /// Migration callback that reports to the given completer.
    constructor(storageManager: StorageManager, completer: Completer, storageCipher: SecureCipher, algorithm: String) {
        // In mode 1, `key` holds the storage manager, `storeName` the completer, `cipher` the
        // instance passed to `deleteAll`, and `random` the algorithm text quoted in the failure
        // message.
        this.mode = 1;
        this.key = storageManager;
        this.storeName = completer;
        this.cipher = storageCipher;
        this.random = algorithm;
    }

    /// AES-GCM cipher whose 128-bit key is stored wrapped by the given key cipher.
    @Throws(Exception::class)
    constructor(context: Context, keyCipher: KeyCipher, options: StorageOptions) {
        // Mode 3 takes the `else` branches, which cast `key` to `Key`, the type `unwrap` returns.
        this.mode = 3;
        this.storeName = options.name();
        this.random = SecureRandom();
        val preferences = context.getSharedPreferences(storeName as String?, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // This preference name differs from the one mode 2 uses, so both kinds of stored key can
        // share one preferences file.
        val encryptedData = preferences.getString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
        this.cipher = Cipher.getInstance("AES/GCM/NoPadding")
        if (encryptedData != null) {
            val encryptedBuffer = Base64.decode(encryptedData, Base64.DEFAULT)
            this.key = keyCipher.unwrap(encryptedBuffer)
        } else {
            // 16 random bytes give a 128-bit AES key.
            val newKey = ByteArray(16)
            (this.random as SecureRandom).nextBytes(newKey)
            val newSecretKey = SecretKeySpec(newKey, "AES")
            this.key = newSecretKey
            val base64Key = Base64.encodeToString(keyCipher.wrap(newSecretKey), Base64.DEFAULT)
            editor.putString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", base64Key)
            editor.apply()
        }
    }

    /// Stores the four values as they are.
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, mode: Int) {
        // The caller chooses the mode; `get` passes 5.
        this.mode = mode
        this.storeName = first
        this.cipher = second
        this.random = third
        this.key = fourth
    }

    /// Message queue bound to the scope; the completion handler runs when the scope's job ends.
    constructor(scope: CoroutineScope, onComplete: EndStore, consumer: ConsumeLambda) {
        // In mode 9, `storeName` holds the scope, `cipher` the consumer and `random` the message
        // channel.
        this.mode = 9
        this.storeName = scope
        this.cipher = consumer
        // An unlimited channel never suspends a sender.
        this.random = Channel<Any?>(Channel.UNLIMITED)
        this.key = androidx.lifecycle.ValueFlow(7)
        val job = scope.coroutineContext[Job]
        // Without a `Job` in the scope's context, no completion handler is installed.
        job?.invokeOnCompletion(ActorCompletion(onComplete, this))
    }

    /**
     * Mode 4 leaves every field null; mode 7 fills all four fields; any other mode fills three and
     * leaves `key` null.
     */
    constructor(mode: Int) {
        this.mode = mode
        when (mode) {
            4 -> {}

            7 -> {
                this.storeName = o.ArrayMap(0)
                this.cipher = SparseArray<Any?>()
                this.random = o.LongMap()
                this.key = o.ArrayMap(0)
            }

            else -> {
                this.storeName = HashSet<Any?>()
                this.cipher = d1_2(2)
                this.random = d1_2(1)
            }
        }
    }

    /// Runs the given tasks once for the data store.
    constructor(dataStore: DataStore, tasks: List<*>) {
        // In mode 8, `storeName` is the lock, `cipher` the run-once flag, `random` the tasks and
        // `key` the data store, all read by `runSuspend` and `runMigration`.
        this.mode = 8
        this.key = dataStore
        this.storeName = Mutex()
        this.cipher = CompletableDeferred<Unit>()
        // `toList` copies the list, so later changes to the caller's list are not seen here.
        this.random = tasks.toList()
    }

    ////
    //// Fields.
    ////
    var storeName: Any? = null;
    var cipher: Any? = null;
    var random: Any? = null;

    /// Selects the behaviour of this instance.
    val mode: Int

    var key: Any? = null;

    ////
    //// dat manip.
    ////

    /** Decrypt bytes */
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun decrypt(encrypted: ByteArray): ByteArray {
        when (this.mode) {
            0x2 -> {
                // Input layout is the 12-byte IV followed by ciphertext with its 16-byte tag. For
                // example, 40 input bytes give a 28-byte ciphertext and 12 plaintext bytes. Inputs
                // shorter than 12 bytes throw at the first copy.
                val iv = ByteArray(IV_SIZE)
                System.arraycopy(encrypted, 0, iv, 0, iv.size)
                val encryptedData = ByteArray(encrypted.size - IV_SIZE)
                System.arraycopy(encrypted, IV_SIZE, encryptedData, 0, encryptedData.size)
                // A 128-bit tag: `doFinal` throws a `BadPaddingException` subtype when the key is
                // wrong or the bytes were altered.
                val spec = GCMParameterSpec(128, iv)
                val cipher = this.cipher as Cipher
                cipher.init(Cipher.DECRYPT_MODE, this.key as SecretKeySpec?, spec)
                return cipher.doFinal(encryptedData)
            }

            else -> {
                // Same layout and steps as the mode-2 branch; only the key cast differs.
                val iv = ByteArray(IV_SIZE)
                System.arraycopy(encrypted, 0, iv, 0, iv.size)
                val spec = GCMParameterSpec(128, iv)
                val encryptedData = ByteArray(encrypted.size - IV_SIZE)
                System.arraycopy(encrypted, IV_SIZE, encryptedData, 0, encryptedData.size)
                val cipher = this.cipher as Cipher
                cipher.init(Cipher.DECRYPT_MODE, this.key as Key?, spec)
                return cipher.doFinal(encryptedData)
            }
        }
    }

    /** Encrypt bytes; the random IV is put in front of the result. */
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun encrypt(bytes: ByteArray): ByteArray {
        when (this.mode) {
            0x2 -> {
                // A new random IV on each call, since GCM must never reuse an IV with the same
                // key.
                val iv = ByteArray(IV_SIZE)
                (this.random as SecureRandom).nextBytes(iv)
                val spec = GCMParameterSpec(128, iv)
                val cipher = this.cipher as Cipher
                cipher.init(Cipher.ENCRYPT_MODE, this.key as SecretKeySpec?, spec)
                val encryptedBytes = cipher.doFinal(bytes)
                // Output is the IV plus the ciphertext and tag. For example, 5 plaintext bytes
                // give 21 encrypted bytes and a 33-byte result.
                val messageBuffer = ByteArray(encryptedBytes.size + IV_SIZE)
                System.arraycopy(iv, 0, messageBuffer, 0, IV_SIZE)
                System.arraycopy(encryptedBytes, 0, messageBuffer, IV_SIZE, encryptedBytes.size)
                return messageBuffer
            }

            else -> {
                val iv = ByteArray(IV_SIZE)
                (this.random as SecureRandom).nextBytes(iv)
                val spec = GCMParameterSpec(128, iv)
                val cipher = this.cipher as Cipher
                cipher.init(Cipher.ENCRYPT_MODE, this.key as Key?, spec)
                val encryptedBytes = cipher.doFinal(bytes)
                val messageBuffer = ByteArray(encryptedBytes.size + IV_SIZE)
                System.arraycopy(iv, 0, messageBuffer, 0, IV_SIZE)
                System.arraycopy(encryptedBytes, 0, messageBuffer, IV_SIZE, encryptedBytes.size)
                return messageBuffer
            }
        }
    }

    /** Deletes the persisted AES key that was used to perform encryption.
     *  Deleting this key will make the stored data unrecoverable.
     */
    fun deleteKey(context: Context) {
        // Only the stored key is removed; this instance keeps its in-memory key, and the next
        // constructor run stores a newly generated one.
        when (this.mode) {
            0x2 -> {
                val preferences = context.getSharedPreferences(this.storeName as String?, Context.MODE_PRIVATE)
                val editor = preferences.edit()
                // Mode 2's preference name.
                editor.remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
            }

            else -> {
                val preferences = context.getSharedPreferences(this.storeName as String?, Context.MODE_PRIVATE)
                val editor = preferences.edit()
                // Mode 3's preference name.
                editor.remove("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
            }
        }
    }

    ////
    //// run i/o.
    ////
    /// Builds a new instance from the values of the four providers.
    override fun get(): Any?
    {
        // The fields are read in order `storeName`, `cipher`, `random`, `key` and become the first
        // to fourth constructor arguments. The third value comes from a `Completer` rather than a
        // `Provider`.
        val executor = (this.storeName as Provider<*>).get() as Executor
        val primary = (this.cipher as Provider<*>).get() as g_2
        val callback = (this.random as Completer).get() as Completer
        val secondary = (this.key as Provider<*>).get() as g_2
        return SecureCipher(executor, primary, callback, secondary, 5)
    }

    ////
    //// Migrations.
    ////
    /// Migration operation.
    override fun onSuccess(v: Any?) {
        // The argument is ignored; the completer always gets null.
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        val completer = this.storeName as Completer
        completer.onSuccess(null)
    }

    override fun onFailure(e: Exception) {
        val completer = this.storeName as Completer
        Log.e("FlutterSecureStorage", "Data migration failed: ${e.message}", e)
        val storageManager = this.key as StorageManager
        // `resetOnError` chooses between wiping all data and reporting the failure.
        if (storageManager.options.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            val storageCipher = this.cipher as SecureCipher
            storageManager.deleteAll(storageCipher, completer)
        } else {
            Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
            // `random` holds the algorithm text from the migration constructor.
            val error = Exception("Migration failed after algorithm change (${this.random}). Enable resetOnError=true or call deleteAll().", e)
            completer.onError(error)
        }
    }

    /// Runs the tasks once: skips when already completed, else runs them under the lock and marks completion.
    suspend fun runSuspend() {
        // A quick check without the lock skips all work once the tasks have run.
        val completion = this.cipher as CompletableDeferred<Unit>
        if (completion.isCompleted) {
            return
        }
        val mutex = this.storeName as Mutex
        mutex.lock()
        try {
            // Checked again under the lock, because another coroutine may have finished the tasks
            // while this one waited.
            if (completion.isCompleted) {
                return
            }
            runMigration()
            // Marked complete only after the migration returns. If it throws, the flag stays open
            // so the next call retries, and `finally` still releases the lock.
            completion.complete(Unit)
        } finally {
            mutex.unlock()
        }
    }

    /// Reads the initial data (under the coordinator's lock when there are tasks) and updates the cache with it.
    suspend fun runMigration() {
        val dataStore = this.key as DataStore
        val tasks = this.random as List<*>?
        val state = if (tasks != null && !tasks.isEmpty()) {
            dataStore.coordinator.lock(InitBlock(dataStore, this, null)) as Data
        } else {
            DataStore.readFile(dataStore, false)
        }
        // The cache receives the state from whichever path ran.
        dataStore.cache.update(state)
    }

    /** Returns the flutter library file inside the app's private "lib" directory. */
    fun getLibraryFile(context: Context): File {
        // `mapLibraryName` adds the platform's prefix and suffix, for example `libflutter.so` on
        // Android.
        val libName: String = System.mapLibraryName("flutter");
        return File(context.getDir("lib", Context.MODE_PRIVATE), libName)
    }

    ////
    //// Traffic handler output pipe.
    ////
    /** Formats the message in the US locale and passes it to FlutterJNI when set. */
    fun log(message: String, vararg args: Any?) {
        // Formatting runs even when nothing is passed on; arguments that don't match the format
        // throw here.
        val formatted = String.format(Locale.US, message, *args);
        // A non-null `key` is the only condition for passing the message on.
        if (key != null)
        {
            FlutterJNI.a(formatted);
        }
    }

    companion object {
        /**
         * 12 bytes is the standard GCM nonce length; `encrypt` and `decrypt` both depend on it for
         * the IV prefix.
         */
        private const val IV_SIZE = 12
    }
}
