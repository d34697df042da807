package com.norletor.app.shared.store

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.model.UserRule
import kotlinx.serialization.Serializable

/**
 * Serializable app settings and state.
 */
@Serializable
data class AppData(
    val profiles: List<Profile> = emptyList(),
    val activeProfileId: String? = null,

    /** Per-profile settings; null when none have been stored yet. */
    val profileSettings: Map<String, ProfileSettings>? = null,
    val regionGroupId: String? = null,
    val userRules: List<UserRule> = emptyList(),
    val locale: String = "zh-CN",
    val theme: String = "system",

    val routerRegions: Map<String, RouterRegions> = emptyMap(),
    val wifiPause: Boolean = false,
    val pauseWifis: List<String> = emptyList(),

    val ipv6: Boolean = false,
    val blockQuic: Boolean = true,
    val allTraffic: Boolean = false,
    val googleCnRewrite: Boolean = true,

    val selections: Map<String, Map<String, String>> = emptyMap(),

    val lastProfileByKind: Map<String, String> = emptyMap(),
    val backgrounds: Map<String, RouterBackground> = emptyMap(),
    val showBackground: Boolean = false,

    val connectOnStartup: Boolean = false,
    val macColorIconWhenConnected: Boolean = false,

    /** Which app list is active: "include" selects [appsInclude], anything else [appsExclude]. */
    val appsMode: String = "exclude",
    val appsInclude: List<String> = emptyList(),
    val appsExclude: List<String> = emptyList(),
) {
    /** Selected-app list for the current [appsMode]. */
    val selectedApps: List<String>
        get() = if (appsMode == "include") appsInclude else appsExclude
    /** The other list, not used by the current [appsMode]. */
    val otherApps: List<String>
        get() = if (appsMode == "include") appsExclude else appsInclude
}
