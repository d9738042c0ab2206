package com.misano.app.data.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the stored credentials (server URL, username, password, playlist URL) with AES-256-GCM.
 * A stored value is the Base64 of a fresh 12-byte IV followed by the ciphertext and its tag, so the
 * same text never gives the same stored value twice and a changed value fails to open.
 *
 * The key lives in the Android Keystore, which never lets it leave the device. Where there is no
 * Keystore for AES keys (Android before 6.0, and the Robolectric host, whose app storage is itself
 * thrown away at the end of the run) the key is generated once per process instead.
 */
class CryptoManager {

    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The provider picks the IV: the Keystore refuses caller-chosen IVs for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv + sealed, Base64.NO_WRAP)
    }

    /**
     * A value that cannot be opened (written under a key that no longer exists, e.g. after the
     * Keystore was reset) reads as "", so the stored session counts as absent and the app asks for
     * a login instead of failing.
     */
    fun decrypt(stored: String): String = runCatching {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrDefault("")

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "misano_credentials"
        const val IV_BYTES = 12
        const val TAG_BITS = 128

        /** Shared by every instance, so whichever CryptoManager wrote a value can be read by another. */
        val key: SecretKey by lazy { keystoreKey() ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }

        fun keystoreKey(): SecretKey? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
            // getInstance throws when the platform has no Keystore provider (Robolectric).
            val store = runCatching { KeyStore.getInstance(KEYSTORE).apply { load(null) } }.getOrNull() ?: return null
            (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
