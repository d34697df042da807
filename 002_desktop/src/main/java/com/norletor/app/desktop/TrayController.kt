/*
 * Puts a grayscale or color icon in the system tray, opens the app on a left click and shows a
 * themed popup menu on a right click. Labels, checked state, theme and icon choice are cached by
 * updateState and read only when the menu is next built, so show and updateState can be called in
 * either order. updateState also closes any open menu so that it is rebuilt with the new text. The
 * companion builds the icon at several pixel sizes and picks a menu font able to draw both CJK and
 * Latin text.
 */
package com.norletor.app.desktop

import java.awt.Font
import java.awt.MouseInfo
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.UIManager
import kotlin.math.roundToInt

class TrayController(private val callbacks: TrayCallbacks) {

    interface TrayCallbacks {
        fun onOpen()
        fun onToggle()
        fun onQuit()
    }

    private var openLabel = ""
    private var toggleLabel = ""
    private var toggleChecked = true
    private var quitLabel = ""
    private var darkMode = false
    private var iconInverted = false

    /**
     * Each icon is built on first use, decoding and scaling the resource once; show picks the one
     * matching iconInverted, and colorIcon is built only when inversion is first needed.
     */
    private val colorIcon: BaseMultiResolutionImage by lazy { loadTrayIcon(keepColor = true) }
    private val monoIcon: BaseMultiResolutionImage by lazy { loadTrayIcon(keepColor = false) }

    private var trayIcon: TrayIcon? = null
    private var popupMenu: MenuPopup? = null

    fun show(): Boolean {
        if (!SystemTray.isSupported()) return false
        // Starts with the image matching iconInverted; updateState swaps images only when that
        // flag changes.
        val icon = TrayIcon(if (iconInverted) colorIcon else monoIcon, "Open-Box")
        icon.isImageAutoSize = true
        icon.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // Either the platform popup trigger or a right-button release opens the menu;
                // buttons other than the left and right are ignored.
                if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) {
                    showMenu()
                } else if (e.button == MouseEvent.BUTTON1) {
                    callbacks.onOpen()
                }
            }
        })
        // Adding can throw, for example when no tray is present; the failure is swallowed and
        // shown only through the false result, leaving trayIcon null.
        val added = runCatching { SystemTray.getSystemTray().add(icon) }.isSuccess
        if (added) trayIcon = icon
        return added
    }

    fun updateState(
        openLabel: String,
        toggleLabel: String,
        toggleChecked: Boolean,
        quitLabel: String,
        darkMode: Boolean,
        iconInverted: Boolean,
    ) {
        this.openLabel = openLabel
        this.toggleLabel = toggleLabel
        this.toggleChecked = toggleChecked
        this.quitLabel = quitLabel
        this.darkMode = darkMode
        if (this.iconInverted != iconInverted) {
            this.iconInverted = iconInverted
            trayIcon?.image = if (iconInverted) colorIcon else monoIcon
        }
        // Closes an open menu so stale labels do not stay on screen; the next right click rebuilds
        // it from the new fields.
        popupMenu?.dismiss()
    }

    fun hide() {
        popupMenu?.dismiss()
        trayIcon?.let { t -> runCatching { SystemTray.getSystemTray().remove(t) } }
        trayIcon = null
    }

    private fun showMenu() {
        // Only one menu exists at a time; onDismiss clears popupMenu when it closes.
        popupMenu?.dismiss()
        // getPointerInfo can return null, for example when there is no mouse, and then no menu is
        // shown.
        val pointer = MouseInfo.getPointerInfo() ?: return
        // The null entries split the three actions into separate groups.
        val items = listOf(
            MenuPopup.MenuItem(openLabel, true, callbacks::onOpen),
            null,
            MenuPopup.MenuItem(toggleLabel, toggleChecked, callbacks::onToggle),
            null,
            MenuPopup.MenuItem(quitLabel, true, callbacks::onQuit),
        )
        val menu = MenuPopup(
            items = items,
            colors = if (darkMode) MenuPopup.DARK_THEME else MenuPopup.LIGHT_THEME,
            font = pickMenuFont(),
            graphicsConfig = pointer.device.defaultConfiguration!!,
            onDismiss = { popupMenu = null },
        )
        menu.showAt(pointer.location)
        popupMenu = menu
    }

    companion object {
        fun pickMenuFont(): Font {
            val winMenuFont = Toolkit.getDefaultToolkit()
                .getDesktopProperty("win.menu.font") as? Font
            // The size falls back from the desktop menu font to the Swing menu item font, then to
            // 12 points.
            val size = winMenuFont?.size
                ?: UIManager.getFont("MenuItem.font")?.size
                ?: 12
            // canDisplayUpTo returns -1 only when every character of the sample, which mixes CJK
            // glyphs and Latin text, can be drawn.
            if (winMenuFont != null &&
                winMenuFont.canDisplayUpTo("打开連接断開退出 Open-Box") == -1
            ) {
                return winMenuFont.deriveFont(Font.PLAIN)
            }
            val cjkFamilies = listOf(
                "Microsoft YaHei UI",
                "Microsoft YaHei",
                "Microsoft JhengHei UI",
                "Microsoft JhengHei",
                "SimSun",
            )
            for (family in cjkFamilies) {
                val candidate = Font(family, Font.PLAIN, size)
                // Font substitutes the logical Dialog family for unknown names, so a Dialog family
                // means the requested one is not installed.
                if (candidate.getFamily(java.util.Locale.ENGLISH) != "Dialog" &&
                    candidate.canDisplayUpTo("打开連接断開退出 Open-Box") == -1
                ) {
                    return candidate
                }
            }
            return Font(Font.DIALOG, Font.PLAIN, size)
        }

        fun loadTrayIcon(keepColor: Boolean): BaseMultiResolutionImage {
            val source = StatusItem::class.java.getResourceAsStream("/windows-icon.png")!!.use { ImageIO.read(it) }
            // One level per listed pixel size lets the tray pick the closest match for the display
            // scale.
            val levels = listOf(16, 20, 24, 32, 40, 48, 64).map { size ->
                val downscaled = downscaleTo(source!!, size)
                if (!keepColor) {
                    // Convert to grayscale using luminance weights, keeping alpha
                    for (y in 0 until size) {
                        for (x in 0 until size) {
                            val argb = downscaled.getRGB(x, y)
                            // ushr keeps alpha unsigned: 0xFF000000 gives 255, where shr would
                            // give -1.
                            val a = argb ushr 24
                            val r = argb ushr 16 and 0xFF
                            val g = argb ushr 8 and 0xFF
                            val b = argb and 0xFF
                            // The weights sum to 1, so white (255, 255, 255) stays 255 and the
                            // result never leaves 0..255.
                            val luminance = (0.2126 * r + 0.7152 * g + 0.0722 * b).roundToInt()
                            downscaled.setRGB(x, y, (a shl 24) or (luminance shl 16) or (luminance shl 8) or luminance)
                        }
                    }
                }
                downscaled
            }
            return BaseMultiResolutionImage(*levels.toTypedArray())
        }

        fun downscaleTo(source: BufferedImage, size: Int): BufferedImage {
            var current = source
            // Halving repeatedly keeps each bicubic step small; for example, 256 to 20 goes 256,
            // 128, 64, 32, then 20.
            while (current.width / 2 >= size) current = resizeBicubic(current, current.width / 2)
            return resizeBicubic(current, size)
        }

        fun resizeBicubic(source: BufferedImage, size: Int): BufferedImage {
            // The output is always square ARGB, so a non-square source is stretched.
            val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.drawImage(source, 0, 0, size, size, null)
            g.dispose()
            return out
        }
    }
}
