/*
 * Builds a router client through the port of the importer's running tunnel on every run. It then downloads the
 * import code's asset with its sync token and returns the bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.router.create

internal class FetchWithRouter(
    val importer: ConfigImporter,
    val importCode: ImportCode
) {
    suspend fun run(): ByteArray? =
        create(importer.runningPort()).downloadAsset(importCode.router, importCode.sync.token)
}
