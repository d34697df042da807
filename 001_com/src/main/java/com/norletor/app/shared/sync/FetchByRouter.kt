/*
 * Downloads the router's config backup through the given service and returns its raw bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.router.RouterService

internal class FetchByRouter(val service: RouterService, val info: RouterInfo) {
    suspend fun run(): ByteArray? = service.downloadConfigBackup(info)
}
