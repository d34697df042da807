/*
 * Holds one serializable user rule; group defaults to empty when not given.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

// 用户自定义规则
@Serializable
data class UserRule(
    val group: String = "", // 规则组/分类
    val type: String,
    val value: String,
    val action: String
) {
    /**
     * Builds a new RegionRule on every read from type, value and action, leaving out group.
     */
    val rule: RegionRule get() = RegionRule(type, value, action)
}
