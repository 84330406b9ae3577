/*
 * Stores one token string encrypted with an AES-GCM key held in the Android Keystore under a fixed
 * alias, keeping the Base64 ciphertext and IV in a separate SharedPreferences file. saveToken and
 * loadToken both create the key on first use through getOrCreateKey, and they report failures as
 * false or null rather than throwing.
 */
package de.jalnonor.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureTokenStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        "jalnonor_secure",
        Context.MODE_PRIVATE,
    )

    private val keyStore: KeyStore by lazy {
        // The Android keystore needs load(null) before use; lazy defers this until the first key
        // access.
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    fun saveToken(token: String): Boolean = runCatching {
        // Initialising without parameters lets the cipher pick a fresh IV on every save, read from
        // cipher.iv below.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
        true
    }.getOrDefault(false)

    fun loadToken(): String? = runCatching {
        // These returns leave loadToken directly, so a missing ciphertext or IV gives null.
        val ciphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        val iv = preferences.getString(KEY_IV, null) ?: return null
        val raw = Base64.decode(ciphertext, Base64.NO_WRAP)
        val ivBytes = Base64.decode(iv, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // Decryption uses the stored IV and a 128-bit tag; a different key or altered data
            // makes doFinal throw, and the result is null.
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, ivBytes))
        }
        String(cipher.doFinal(raw), Charsets.UTF_8)
    }.getOrNull()

    fun clearToken() {
        // Clears every key in this file; the keystore key itself stays.
        preferences.edit().clear().apply()
    }

    /**
     * Reuses the key under KEY_ALIAS, otherwise generates an AES key limited to GCM with no
     * padding, matching TRANSFORMATION.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let {
            return it
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "jalnonor_activation_token"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_CIPHERTEXT = "token_ciphertext"
        const val KEY_IV = "token_iv"
    }
}
