package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 策略的"下钻层"：包含兜底开关、[custom] 条目列表和 [rulesets] 规则集列表。
 */
@Serializable
data class PolicyDrill(
    /** 兜底开关，默认 false。 */
    val fallback: Boolean = false,
    /** 自定义下钻条目，默认为空。 */
    val custom: List<DrillEntry> = emptyList(),
    /** 规则集下钻条目，默认为空。 */
    val rulesets: List<DrillRuleSet> = emptyList(),
)
