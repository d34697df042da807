/*
 * First disables Windows autostart, ignoring any failure, then sends an uninstall command through
 * helperClient with a 15_000 timeout. Returns true only if that send does not throw, and logs the
 * error otherwise.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.PermissionChecker
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UninstallerImpl(private val platform: DesktopPlatform) : PermissionChecker {
    override suspend fun isGranted(): Boolean {
        platform.windowsService?.let { service -> runCatching { service.fetchStatus(false) } }
        return runCatching {
            platform.helperClient.send(buildJsonObject { put("cmd", "uninstall") }, 15_000)
        }.onFailure {
            platform.appendLog("uninstall: ${it.message}")
        }.isSuccess
    }
}
