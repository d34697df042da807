package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Drill-down 规则集
 *
 * @param tag    打标Id
 * @param source 来源
 * @param parts  组件ID列表（有序）
 */
@Serializable
data class DrillRuleSet(
    val tag: String = "",
    val source: String = "",
    val parts: List<String> = emptyList()
)
