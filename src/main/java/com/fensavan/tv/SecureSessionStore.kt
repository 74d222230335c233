/*
 * Persists a remote session in private shared preferences, keeping the access and refresh tokens
 * only as AES-GCM ciphertext under an Android Keystore key that is created on first use, while
 * base URL, email and telemetry consent are stored as plain values. save, load and clear
 * synchronize on this object, so a load never sees a half-written save. load returns null when a
 * required field is missing, and on any decryption failure it wipes the stored session through
 * clear. installId uses the same preferences file, but clear never removes the install id, so it
 * outlives sign-out.
 */
package com.fensavan.tv

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object SecureSessionStore {
    private const val PREFERENCES = "fensavan_account"
    // An Android-managed Keystore key for individual devices, not a master key generated for all apps.
    private const val KEY_ALIAS = "fensavan_session_key"

    /** A stable, random id for this install, created on first use. */
    fun installId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString("install_id", null)?.let { return it }
        // apply writes asynchronously, so the new id is returned before it reaches disk.
        return UUID.randomUUID().toString().also {
            preferences.edit().putString("install_id", it).apply()
        }
    }

    @Synchronized
    fun save(context: Context, session: RemoteSession) {
        // Each encrypt call gets a fresh IV from the cipher, so saving the same token twice yields
        // different stored strings.
        val (tokenInitVector, tokenCiphertext) = encrypt(session.accessToken)
        val edit = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("base_url", session.baseUrl)
            .putString("email", session.email)
            .putBoolean("telemetry_consent", session.telemetryConsent)
            .putString("token_iv", tokenInitVector)
            .putString("token_ciphertext", tokenCiphertext)
        val refresh = session.refreshToken
        // Removing the old refresh entries keeps load from returning a refresh token from an
        // earlier session.
        if (refresh == null) {
            edit.remove("refresh_iv").remove("refresh_ciphertext")
        } else {
            val (refreshInitVector, refreshCiphertext) = encrypt(refresh)
            edit.putString("refresh_iv", refreshInitVector)
                .putString("refresh_ciphertext", refreshCiphertext)
        }
        // commit writes synchronously while the lock is held, so a load right after save reads the
        // new values.
        edit.commit()
    }

    @Synchronized
    fun load(context: Context): RemoteSession? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A missing required field returns null without clearing anything; only a failed
        // decryption clears.
        val baseUrl = preferences.getString("base_url", null) ?: return null
        val email = preferences.getString("email", null) ?: return null
        val tokenInitVector = preferences.getString("token_iv", null) ?: return null
        val tokenCiphertext = preferences.getString("token_ciphertext", null) ?: return null
        // A deleted Keystore key, altered ciphertext or a mismatched IV makes decrypt throw; the
        // catch turns that into a cleared session.
        return try {
            RemoteSession(
                baseUrl = baseUrl,
                accessToken = decrypt(tokenInitVector, tokenCiphertext),
                email = email,
                telemetryConsent = preferences.getBoolean("telemetry_consent", false),
                refreshToken = preferences.getString("refresh_ciphertext", null)?.let { ciphertext ->
                    preferences.getString("refresh_iv", null)?.let { decrypt(it, ciphertext) }
                }
            )
        } catch (_: Exception) {
            // Calling the synchronized clear from inside load is fine, because JVM monitors are
            // reentrant for the same thread.
            clear(context)
            null
        }
    }

    @Synchronized
    fun clear(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .remove("base_url").remove("email").remove("telemetry_consent")
            .remove("token_iv").remove("token_ciphertext")
            .remove("refresh_iv").remove("refresh_ciphertext")
            .commit()
        // Device check state is cleared together with the session.
        DeviceCheckStore.clear(context)
    }

    private fun encrypt(value: String): Pair<String, String> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the provider generates one; it is read back from cipher.iv and
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) to Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(initVector: String, ciphertext: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal checks the 128-bit GCM authentication tag and throws if the IV, ciphertext or
        // key differ from those used by encrypt.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(initVector, Base64.NO_WRAP))
        )
        return cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    private fun key(): SecretKey {
        // AndroidKeyStore must be loaded with a null parameter before any lookup.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Randomized encryption is required, so encrypt may not supply its own IV and must use the
        // one the cipher produces.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }
}
