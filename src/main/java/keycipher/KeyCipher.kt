package keycipher

import java.security.Key
import java.security.KeyPair
import javax.crypto.Cipher

/** Wraps AES keys with the RSA key pair that the device's key store keeps. */
class KeyCipher(private val keyPair: KeyPair) {
    fun wrap(key: Key): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.WRAP_MODE, keyPair.public)
        return cipher.wrap(key)
    }

    fun unwrap(bytes: ByteArray): Key {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.UNWRAP_MODE, keyPair.private)
        return cipher.unwrap(bytes, "AES", Cipher.SECRET_KEY)
    }

    companion object {
        private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    }
}
