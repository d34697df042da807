/*
 * Builds a controller whose per-scope stores are JSON files under dataDir.
 */
package com.norletor.app.shared.failover

import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * [dataDir] 아래 그룹별 파일 저장소(`failover-<그룹>.json`)와 병렬도 1 인 IO 디스패처로
 * failover 컨트롤러를 만듭니다.
 */
fun create(
    dataDir: File,
    transform: (String) -> String,
    log: (String) -> Unit,
): FailoverController2 {
    // At most one task from this dispatcher runs at a time, although it still draws threads from
    // the IO pool.
    val dispatcher = Dispatchers.IO.limitedParallelism(1)
    // Each scope gets its own store on failover-<scope>.json, and each controller address and secret
    // pair gets a ProxyClient.
    return FailoverController2(
        addressResolver = transform,
        sourceFactory = { scope -> FileFailoverStore(File(dataDir, "failover-$scope.json")) },
        routeFactory = { host, token -> ProxyClient(host, token) },
        dispatcher = dispatcher,
        logger = log,
    )
}
