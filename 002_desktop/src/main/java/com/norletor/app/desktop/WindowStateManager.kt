/*
 * Chooses where the desktop window opens and keeps its last position in a small JSON file through
 * the platform helper. getWindowBounds takes only x and y from the saved record. It forces a
 * 400-wide column whose height comes from the current screen's usable area, and keeps that
 * position only if its top strip touches some screen; otherwise it places the window near the
 * top-right corner. saveBounds stores all four numbers, but the saved width and height are never
 * read back into the result.
 */
package com.norletor.app.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.KeyValueStore
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.math.min
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

class WindowStateManager(
    private val platform: KeyValueStore,
) {
    fun getWindowBounds(): WindowBounds {
        // Height ignores the saved value and is recomputed from the current screen on every call.
        val height = getWindowHeight()
        val saved = readSavedBounds()
        if (saved != null) {
            val bounds = WindowBounds(
                x = saved.x,
                y = saved.y,
                width = 400.0,
                height = height,
            )

            // A saved position that lies off every screen, such as one on a monitor that is now
            // unplugged, falls through to the corner placement.
            if (isVisibleOnScreen(bounds)) {
                return bounds
            }
        }

        return fallbackBounds(height)
    }

    fun saveBounds(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
    ) {
        // NaN or infinite values, such as the NaN position fallbackBounds can produce, cause
        // nothing to be written, so the file keeps only finite numbers.
        if (!listOf(x, y, width, height).all { it.isFinite() }) {
            return
        }

        val json = JsonObject(
            mapOf(
                "x" to JsonPrimitive(x),
                "y" to JsonPrimitive(y),
                "width" to JsonPrimitive(width),
                "height" to JsonPrimitive(height),
            )
        )

        // Write failures are swallowed, so the next launch uses the older file or the fallback.
        runCatching {
            platform.putString(BoundsFilename, json.toString())
        }
    }

    private fun readSavedBounds(): WindowBounds? =
        runCatching {
            // A missing file, bad JSON, a non-object root, or any field that is absent or
            // non-numeric yields null. Each return null exits readSavedBounds itself, because
            // runCatching's lambda is inline.
            val parsed = JsonCodec.json().parseToJsonElement(platform.getString(BoundsFilename) ?: return null).jsonObject
            WindowBounds(
                x = (parsed["x"] as? JsonPrimitive)?.doubleOrNull ?: return null,
                y = (parsed["y"] as? JsonPrimitive)?.doubleOrNull ?: return null,
                width = (parsed["width"] as? JsonPrimitive)?.doubleOrNull ?: return null,
                height = (parsed["height"] as? JsonPrimitive)?.doubleOrNull ?: return null,
            )
        }.getOrNull()

    // The window counts as visible when a title-bar-high strip at its top touches any screen.
    private fun isVisibleOnScreen(bounds: WindowBounds): Boolean =
        runCatching {
            // Coordinates are truncated to Int, and any AWT failure, such as a headless
            // environment, counts as not visible.
            val probe = Rectangle(bounds.x.toInt(), bounds.y.toInt(), bounds.width.toInt(), 30)
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { device ->
                device.defaultConfiguration.bounds.intersects(probe)
            }
        }.getOrDefault(false)

    /**
     * Example: a usable area at x=0 with width 1920 gives x = 1920 - 400 - 12 = 1508 and y = 12.
     * With no screen reading, the NaN position makes toWindowPosition pick the platform default.
     */
    private fun fallbackBounds(height: Double): WindowBounds =
        getMaximumWindowBounds()?.let { maxBounds ->
            WindowBounds(
                x = maxBounds.x + maxBounds.width - 400.0 - 12.0,
                y = maxBounds.y + 12.0,
                width = 400.0,
                height = height,
            )
        } ?: WindowBounds(Double.NaN, Double.NaN, 400.0, height)

    /**
     * Leaves 24 below the usable height, capped at 860, so a 1040-high area gives 860 and a
     * 768-high one gives 744.
     */
    private fun getWindowHeight(): Double =
        getMaximumWindowBounds()
            ?.let { min(860.0, it.height - 24.0) }
            ?: 860.0

    private fun getMaximumWindowBounds(): Rectangle? =
        runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        }.getOrNull()

    /**
     * Height is private and is read only through toDpSize.
     */
    class WindowBounds(
        val x: Double,
        val y: Double,
        val width: Double,
        private val height: Double,
    ) {
        fun toWindowPosition(): WindowPosition =
            if (x.isFinite() && y.isFinite()) {
                WindowPosition(x = x.dp, y = y.dp)
            } else {
                WindowPosition.PlatformDefault
            }

        fun toDpSize(): DpSize =
            DpSize(
                width = width.dp,
                height = height.dp,
            )
    }

    private companion object {
        private const val BoundsFilename = "window.json"
    }
}
