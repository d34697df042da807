/*
 * Wraps the JDK crypto primitives the sharing and sync code needs: SHA-256 as lowercase hex,
 * PBKDF2 with HMAC-SHA256, HMAC-SHA256 and AES-GCM decryption with a 128-bit tag.
 */
package com.norletor.app.shared.platform

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {

    /** Lowercase hex of the SHA-256 digest of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Derives [length] bytes from [password] (UTF-8 bytes) and [salt]. */
    fun pbkdf2WithHmacSha256(password: ByteArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        val spec = PBEKeySpec(password.decodeToString().toCharArray(), salt, iterations, length * 8)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(message)

    /** Opens [ciphertext] (with its tag at the end) under [key] and [iv]; throws when it fails. */
    fun decryptAesGcm(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(ciphertext)
}
