package com.norletor.app.shared.store

import com.norletor.app.shared.model.UserRule
import kotlinx.serialization.Serializable

/**
 * 单个 profile 携带的设置字段。
 */
@Serializable
data class ProfileSettings(
    val regionGroupId: String? = null,
    val userRules: List<UserRule> = emptyList(),
    val locale: String = "zh-CN",
    val theme: String = "system",
    val wifiPause: Boolean = false,
    val pauseWifis: List<String> = emptyList(),
    val ipv6: Boolean = false,
    val blockQuic: Boolean = true,
    val allTraffic: Boolean = false,
    val googleCnRewrite: Boolean = true,
    val showBackground: Boolean = false,
    val connectOnStartup: Boolean = false,
    val appsMode: String = "exclude",
    val appsInclude: List<String> = emptyList(),
    val appsExclude: List<String> = emptyList(),
) {
    /** 全量覆盖到 appData（所有 profile 字段同时切换）。 */
    fun applyTo(appData: AppData): AppData = appData.copy(
        regionGroupId = regionGroupId,
        userRules = userRules,
        locale = locale,
        theme = theme,
        wifiPause = wifiPause,
        pauseWifis = pauseWifis,
        ipv6 = ipv6,
        blockQuic = blockQuic,
        allTraffic = allTraffic,
        googleCnRewrite = googleCnRewrite,
        showBackground = showBackground,
        connectOnStartup = connectOnStartup,
        appsMode = appsMode,
        appsInclude = appsInclude,
        appsExclude = appsExclude,
    )
}
