/*
 * Builds a router codec from the importer's latest revision on every run. It then downloads the
 * import code's asset with its sync token and returns the bytes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.router.RouterCodec

private class FetchWithRouter(
    val importer: ConfigImporter,
    val importCode: ImportCode
) {
    suspend fun run(): ByteArray =
        RouterCodec.create(importer.getLatestRevision()).downloadAsset(importCode.router, importCode.sync.token)
}
