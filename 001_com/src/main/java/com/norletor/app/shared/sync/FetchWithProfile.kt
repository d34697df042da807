/*
 * Downloads an asset from the import code's router through the supplied service, using its sync
 * token, and returns the bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.router.RouterService

internal class FetchWithProfile(val service: RouterService, val importCode: ImportCode) {
    suspend fun run(): ByteArray? = service.downloadAsset(importCode.router, importCode.sync.token)
}
