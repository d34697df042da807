/*
 * Reports the Mac's current Wi-Fi name and location-permission state to shared code through the
 * PermissionChecker2 in support, which forwards to this object's functions. Each query first
 * checks for a stub file set by the openbox.fakeWifi property, then whether StatusItemLoader
 * reports availability, and only then calls the native methods. Each native call is wrapped in
 * runCatching, so failures become defaults. Permission requests start a daemon thread that polls
 * the status every half second, then calls back on the Swing event thread.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.NetworkState
import com.norletor.app.shared.platform.PermissionChecker2
import java.io.File
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** macOS 当前 Wi-Fi / 定位权限的桥接。 */
object MacWifi {

    /**
     * Null unless the property is a non-blank path; when present it overrides every native call,
     * and access always reports Granted.
     */
    private val fake: File? =
        System.getProperty("openbox.fakeWifi")?.takeIf { it.isNotBlank() }?.let { File(it) }

    val support: PermissionChecker2 = object : PermissionChecker2 {
        override val permissionState: LocationPermissionState get() = MacWifi.access()

        override fun whenGranted(action: () -> Unit) {
            MacWifi.request(action)
        }

        // Runs on the IO dispatcher because access and current may call blocking native code; only
        // Granted goes on to read the SSID.
        override suspend fun requestPermission(): NetworkState = withContext(Dispatchers.IO) {
            when (MacWifi.access()) {
                LocationPermissionState.LocationOff -> NetworkState.LocationOff
                LocationPermissionState.Granted -> MacWifi.current()
                else -> NetworkState.NeedPermission
            }
        }
    }

    /** 自测桩：文件内容就是当前 SSID；空文件表示已授权但未接 Wi-Fi。
     * 读失败（含还没创建）返回 null，走文件留空的「未接入」分支。 */
    private fun fakeSsid(file: File): String? =
        runCatching { file.readText().trim() }.getOrNull()?.ifEmpty { null }

    /**
     * Unlike current, both an empty native name and a failed read yield null here.
     */
    fun ssid(): String? = when {
        fake != null -> fakeSsid(fake)
        !StatusItemLoader.isStatusItemAvailable() -> null
        else -> runCatching { nativeSsid() }.getOrNull()?.ifEmpty { null }
    }

    /** Wi-Fi 卡片用的连接状态，直接对应 [NetworkState] 的渲染。 */
    fun current(): NetworkState = when {
        fake != null -> fakeSsid(fake)?.let { NetworkState.Connected(it) }
            ?: NetworkState.None
        !StatusItemLoader.isStatusItemAvailable() -> NetworkState.None
        else -> {
            // 读不到名称（null）算「未接入」；读到空名称单独算一种状态。
            val name = runCatching { nativeSsid() }.getOrNull()
                ?: return NetworkState.None
            if (name.isEmpty()) NetworkState.None else NetworkState.Connected(name)
        }
    }

    fun access(): LocationPermissionState = when {
        fake != null -> LocationPermissionState.Granted
        !StatusItemLoader.isStatusItemAvailable() -> LocationPermissionState.NeedPermission
        else -> when (runCatching { nativeLocationStatus() }.getOrDefault(1)) {
            0 -> LocationPermissionState.Granted
            3 -> LocationPermissionState.LocationOff
            else -> LocationPermissionState.NeedPermission
        }
    }

    /** 权限尚未决定（状态 1）时触发系统授权弹窗，否则打开系统设置的定位服务面板；
     * 之后等待状态变化再回调。 */
    fun request(onResult: () -> Unit) {
        if (fake != null || !StatusItemLoader.isStatusItemAvailable()) {
            SwingUtilities.invokeLater { onResult() }
            return
        }
        val before = runCatching { nativeLocationStatus() }.getOrDefault(1)
        if (before == 1) runCatching { nativeRequestLocation() }
        else openLocationSettings()
        // 授权结果不会通知到 JVM；定时检查，状态一变或 2 分钟后回调一次让页面刷新。
        thread(name = "location-wait", isDaemon = true) {
            val deadline = System.currentTimeMillis() + 120_000
            var status = before
            // Example: before is 1; if the user allows, the next poll reads 0 and the loop exits
            // within about 500 ms.
            while (status == before && System.currentTimeMillis() < deadline) {
                Thread.sleep(500)
                status = runCatching { nativeLocationStatus() }.getOrDefault(before)
            }
            // onResult runs once on the Swing event thread, whether the status changed or the
            // deadline passed.
            SwingUtilities.invokeLater { onResult() }
        }
    }

    /** 仅在定位权限尚未决定时触发授权弹窗；已经授权或拒绝过就什么都不做。 */
    fun requestIfUndetermined() {
        if (fake != null || !StatusItemLoader.isStatusItemAvailable()) return
        // Defaults to 0 on failure, so a failing native call never triggers a prompt.
        val status = runCatching { nativeLocationStatus() }.getOrDefault(0)
        if (status == 1) runCatching { nativeRequestLocation() }
    }

    /**
     * Failures to launch open are swallowed by runCatching.
     */
    private fun openLocationSettings() = runCatching {
        ProcessBuilder(
            "/usr/bin/open",
            "x-apple.systempreferences:com.apple.preference.security?Privacy_LocationServices",
        ).start()
    }

    @JvmStatic
    private external fun nativeSsid(): String

    @JvmStatic
    private external fun nativeLocationStatus(): Int

    @JvmStatic
    private external fun nativeRequestLocation()
}
