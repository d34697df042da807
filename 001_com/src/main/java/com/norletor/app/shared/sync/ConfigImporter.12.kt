/*
 * Imports a shared config string: a sealed JSON envelope is validated and unpacked, then decrypted
 * with a user-supplied password before being passed on, while any other string goes straight to
 * finishPairing. Decryption runs under a mutex so only one password loop runs at a time, and
 * syncState is cleared afterwards whatever the outcome.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Pairing flow: parses a sealed config string, decrypts its payload under the lock,
// and hands the result on to the finishing step.
class ConfigImporter {

    /**
     * Set back to null whenever a pairing attempt ends, including on cancellation or exception.
     */
    private val syncState = MutableStateFlow<PairingState?>(null)

    /**
     * For a sealed string, name holds the router name, data the decoded salt, version the
     * iteration count and checksum the encrypted data text.
     */
    private class Payload(val name: String, val data: ByteArray, val version: Int, val checksum: String)

    // Returns null when the string is not a well-formed sealed config.
    private fun parseSealed(raw: String): Payload? {
        return try {
            val json = JsonCodec.parseToJsonElement(raw).jsonObject
            if (json["format"]?.jsonPrimitive?.contentOrNull != "open-box-client-sealed") return null
            val kdf = json.getValue("kdf").jsonObject
            if (kdf["alg"]?.jsonPrimitive?.contentOrNull != "pbkdf2-sha256") return null
            val iter = kdf.getValue("iterations").jsonPrimitive.content.toInt()
            // An iteration count outside ShareCodec.iterationRange rejects the string before any
            // decryption is tried.
            if (iter !in ShareCodec.iterationRange) return null
            val routerName = json["router"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull.orEmpty()
            val salt = ShareCodec.decodeBase64OrNull(kdf.getValue("salt").jsonPrimitive.content) ?: return null
            Payload(
                name = routerName,
                data = salt,
                version = iter,
                checksum = json.getValue("data").jsonPrimitive.content,
            )
        } catch (_: Throwable) {
            // A missing key, a bad number or non-object JSON ends here, so unsealed input yields
            // null instead of throwing.
            null
        }
    }

    // Prompts for the password until decryption succeeds or the prompt is cancelled.
    private suspend fun decryptPayload(payload: Payload): String? {
        var error: String? = null
        while (true) {
            // A null password means the prompt was cancelled; error is null on the first prompt
            // and the wrong-password text after a failed attempt.
            val password = requestPairing(payload.name, error) ?: return null
            // Key derivation is CPU-bound, so it runs on the Default dispatcher; any decrypt
            // exception counts as a wrong password.
            val decrypted = withContext(Dispatchers.Default) {
                try {
                    ShareCodec.decrypt(payload.checksum, payload.data, payload.version, password)
                } catch (_: Throwable) {
                    null
                }
            }
            if (decrypted != null) return decrypted
            error = Localizer.t("pair.wrong")
        }
    }

    private class SyncException() : Exception()

    private class TunnelHolder(val tunnel: TunnelStatus)

    private val lock = Mutex()

    suspend fun pair(serialized: String): Notice {
        /**
         * A string that fails sealed parsing is treated as a plain config.
         */
        val payload = parseSealed(serialized) ?: return finishPairing(serialized)

        var decrypted: String? = null
        lock.withLock {
            try {
                decrypted = decryptPayload(payload)
            } finally {
                syncState.value = null
            }
        }
        /**
         * Null here means the password prompt was cancelled.
         */
        decrypted ?: return Notice.info(Localizer.t("pair.cancelled"))
        return finishPairing(decrypted)
    }

}
