package com.norletor.app.shared.failover

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * failover 판정 한 번의 추적 기록입니다. `tag` 와 `plan` 외의 구간은 채워지지 않았으면 null 입니다.
 */
data class FailoverTrace(
    val tag: String,
    val plan: JsonObject,
    val needs: JsonArray? = null,
    val decision: JsonElement? = null,
    val switchTo: String? = null,
    val result: JsonElement? = null,
    val nextDelayMs: Long? = null,
    val persisted: JsonObject? = null,
    val skip: String? = null,
)
