/*
 * Encrypts a string with DES under a key derived from a fixed string and returns the ciphertext
 * Base64-encoded, or null if any step throws.
 */
package app.weather

import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DesEncryptor {

    private val encryptionKey = CommonUtils.md5Hash("hash")

    fun encrypt(value: String): String? {
        var encryptedValue: String? = null
        try {
            val key = encryptionKey
            // DESKeySpec uses only the first 8 bytes of the UTF-8 encoded key string.
            val keySpec = DESKeySpec(key.toByteArray(Charset.forName("UTF8")))
            val secretKeyFactory = SecretKeyFactory.getInstance("DES")
            val secretKey: SecretKey = secretKeyFactory.generateSecret(keySpec)

            val decryptedValueBytes = value.toByteArray(Charset.forName("UTF8"))
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            // Base64.DEFAULT inserts line breaks into long output and ends it with a newline.
            encryptedValue = Base64.encodeToString(cipher.doFinal(decryptedValueBytes), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return encryptedValue
    }
}
