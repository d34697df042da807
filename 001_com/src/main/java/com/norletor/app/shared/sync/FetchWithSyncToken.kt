/*
 * Downloads an asset from the router described by info, authorising with the profile sync's token,
 * and returns the raw bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ProfileSync
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.router.RouterService

internal class FetchWithSyncToken(
    val service: RouterService,
    val info: RouterInfo,
    val sync: ProfileSync
) {
    suspend fun run(): ByteArray? = service.downloadAsset(info, sync.token)
}
