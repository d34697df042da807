/*
 * Provides the sharing helpers. Pairing codes are normalized, then validated as exactly four
 * uppercase alphanumerics. Message bytes are built by prefixing the code and value with a fixed
 * label. Keys come from PBKDF2 with HMAC-SHA256. Encrypted payloads are Base64url-decoded and
 * opened with AES-GCM. All state is immutable, and every failure in decoding or decryption is
 * reported as null rather than thrown.
 */
package com.norletor.app.shared.model

import com.norletor.app.shared.platform.CryptoHelper
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Pairing codes, key derivation and encrypted payload handling used when sharing profiles.
 */
object ShareCodec {

    val portRange: IntRange = 10_000..2_000_000

    /**
     * Anchored, so the whole string must be four characters, each A–Z or 0–9; lowercase input
     * fails until it has passed through normalizeCode.
     */
    private val codePattern = Regex("^[A-Z0-9]{4}$")

    // URL-safe Base64: decoding accepts input with or without padding, encoding omits it.
    @OptIn(ExperimentalEncodingApi::class)
    private val optionalPaddingBase64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /**
     * Encoding never writes '=' padding, and decoding with this option rejects input that carries
     * it.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private val unpaddedBase64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    /**
     * For example, normalizeCode("ab-1 2") gives "AB12", which passes, while a result shorter than
     * four characters such as "AB1" fails.
     */
    fun isValidCode(code: String): Boolean = codePattern.matches(code)

    /** Strip and uppercase a user-entered pairing code (allow ASCII letters/digits only). */
    fun normalizeCode(raw: String): String =
        raw.uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .take(4)

    /** Message bytes for a share session. */
    fun shareMessageBytes(code: String, value: String): ByteArray =
        "openbox-share:$code:$value".encodeToByteArray()

    /** Message bytes for a pairing session. */
    fun pairMessageBytes(code: String, value: String): ByteArray =
        "openbox-pair:$code:$value".encodeToByteArray()

    /** Derives a 32-byte key from a password, salt and iteration count. */
    fun deriveKey(password: String, salt: ByteArray, iterations: Int = 200_000): ByteArray =
        CryptoHelper.pbkdf2WithHmacSha256(password.encodeToByteArray(), salt, iterations, 32)

    /**
     * Decrypt a Base64(nonce ‖ ciphertext ‖ tag) payload.
     * Returns `null` when the payload is malformed or cannot be decrypted.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun decryptText(key: ByteArray, encoded: String): String? = try {
        // A malformed string makes decode throw, and the catch below turns that into null.
        val blob = optionalPaddingBase64.decode(encoded)
        // Twenty-eight bytes is the 12-byte nonce plus 16 more bytes of room for the tag. For
        // example, a 40-byte blob passes a 28-byte tail of ciphertext plus tag to decryptAesGcm.
        if (blob.size < 28) null
        else CryptoHelper.decryptAesGcm(
            key,
            blob.copyOfRange(0, 12),
            blob.copyOfRange(12, blob.size),
        ).decodeToString()
    } catch (_: Throwable) {
        // Catches Throwable, so bad Base64, a failed decryption and any other error all give the
        // same null.
        null
    }

    /**
     * `Base64url(HMAC-SHA256(key, "openbox-pair-v1:" + nonce))` without padding.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun sealPairToken(key: ByteArray, nonce: String): String =
        unpaddedBase64.encode(CryptoHelper.hmacSha256(key, "openbox-pair-v1:$nonce".encodeToByteArray()))

    /** Decode an optionally-padded Base64 string to raw bytes, or `null` when malformed. */
    @OptIn(ExperimentalEncodingApi::class)
    fun decodeBase64OrNull(encoded: String): ByteArray? = try {
        // Uses the same decoder as decryptText, so padded and unpadded input both decode.
        optionalPaddingBase64.decode(encoded)
    } catch (_: Throwable) {
        // Malformed input yields null instead of an exception, so callers must check for null.
        null
    }
}
