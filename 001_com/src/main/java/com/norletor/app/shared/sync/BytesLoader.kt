/*
 * Returns the key that ShareCodec derives from the given code and bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ShareCodec
import kotlinx.coroutines.CoroutineScope

internal class BytesLoader(private val code: String, private val bytes: ByteArray) {
    suspend fun runSuspend(scope: CoroutineScope): ByteArray = ShareCodec.deriveKey(code, bytes)
}
