/*
 * Passes the share code and sealed string to ShareLinkParser.transformShare and returns the share code it
 * produces.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.ShareLinkParser

import kotlinx.coroutines.CoroutineScope

private class ResolveShareNode(
    val share: AppShareCode,
    val sealed: String,
) {
    suspend fun run(scope: CoroutineScope): AppShareCode? =
        ShareLinkParser.transformShare(share, sealed)
}
