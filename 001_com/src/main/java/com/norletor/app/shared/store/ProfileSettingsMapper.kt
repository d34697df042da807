/*
 * Builds ProfileSettings from AppData by copying each listed field by name, with no conversion. A
 * new ProfileSettings field is filled here only if it is added to this list.
 */
package com.norletor.app.shared.store

fun toProfileSettings(data: AppData): ProfileSettings = ProfileSettings(
  regionGroupId = data.regionGroupId,
  userRules = data.userRules,
  locale = data.locale,
  theme = data.theme,
  wifiPause = data.wifiPause,
  pauseWifis = data.pauseWifis,
  ipv6 = data.ipv6,
  blockQuic = data.blockQuic,
  allTraffic = data.allTraffic,
  googleCnRewrite = data.googleCnRewrite,
  showBackground = data.showBackground,
  connectOnStartup = data.connectOnStartup,
  appsMode = data.appsMode,
  appsInclude = data.appsInclude,
  appsExclude = data.appsExclude,
)
