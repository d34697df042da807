/*
 * Keeps a Compose state in step with the system dark mode by polling from a background thread.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/** 监测系统亮暗变化。 */
internal object SystemThemeMonitor {
    /**
     * Initialized before the init block runs, so the first read already reflects the system.
     */
    val darkModeState: MutableState<Boolean> = mutableStateOf(isSystemDark())

    init {
        // 每 1.5 秒轮询系统主题，变化时在 Swing 线程更新状态。
        thread(name = "system-appearance", isDaemon = true) {
            while (true) {
                Thread.sleep(1500)
                val dark = isSystemDark()
                // Only changed values are posted, and the write happens on the Swing thread.
                if (dark != darkModeState.value) {
                    SwingUtilities.invokeLater {
                        darkModeState.value = dark
                    }
                }
            }
        }
    }

    /**
     * Any failure reading the theme counts as light.
     */
    private fun isSystemDark(): Boolean = runCatching {
        currentSystemTheme == SystemTheme.DARK
    }.getOrDefault(false)
}
