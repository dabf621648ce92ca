package storage

import android.content.Context
import androidx.lifecycle.Completer
import cipher.SecureCipher

/** The secure storage kept in the preferences file that [options] names. */
class StorageManager(private val context: Context, val options: StorageOptions) {
    /** Deletes the cipher's key and every stored entry, then reports to [completer]. */
    fun deleteAll(cipher: SecureCipher, completer: Completer) {
        try {
            cipher.deleteKey(context)
            context.getSharedPreferences(options.name(), Context.MODE_PRIVATE).edit().clear().apply()
            completer.onSuccess(null)
        } catch (e: Exception) {
            completer.onError(e)
        }
    }
}
