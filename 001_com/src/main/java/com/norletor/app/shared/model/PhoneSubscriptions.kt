package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 订阅配置池：以字符串为键映射到各个 [PhoneSubscription]，默认为空。
 */
@Serializable
data class PhoneSubscriptions(
    val subscriptions: Map<String, PhoneSubscription> = emptyMap(),
)
