/*
 * Derives a key from the code and the payload's data and version, then decrypts the payload
 * checksum into text with that key.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ShareCodec
import kotlinx.coroutines.CoroutineScope

internal class LinkBuilder(
    private val code: String,
    private val payload: ConfigImporter.Payload,
) {
    suspend fun runSuspend(scope: CoroutineScope): String? = ShareCodec.decryptText(
        ShareCodec.deriveKey(code, payload.data, payload.version),
        payload.checksum,
    )
}
