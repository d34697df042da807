/*
 * Shows an undecorated, always-on-top popup menu whose rows are laid out once at construction and
 * then driven by mouse and keyboard. The constructor computes each row's vertical range, sizes the
 * panel and dialog, and wires focus loss and keys to `dismiss`. `showAt` places and shows the
 * dialog. Hover, arrow keys and activation all share `selectedIndex` and the `rowRanges` list,
 * which is indexed in step with `items`. Painting draws the rows into an offscreen image at the
 * device's pixel scale, then masks it to a rounded shape with an outline before copying it to the
 * screen.
 */
package com.norletor.app.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.AbstractAction
import javax.swing.ActionMap
import javax.swing.InputMap
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.KeyStroke
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A null entry in `items` is drawn as a separator row and can never be selected or activated.
 * `onDismiss` runs at most once, when the popup closes for any reason.
 */
class MenuPopup(
    private val items: List<MenuItem?>,
    private val colors: MenuTheme,
    private val font: Font,
    graphicsConfig: GraphicsConfiguration,
    private val onDismiss: () -> Unit,
) {
    class MenuItem(val label: String, val enabled: Boolean, val action: () -> Unit)

    class MenuTheme(
        val background: Color,
        val outline: Color,
        val textEnabled: Color,
        val textDisabled: Color,
        val highlight: Color,
        val separator: Color,
    )

    /**
     * These are the screen bounds that `showAt` keeps the popup inside.
     */
    private val bounds: Rectangle = graphicsConfig.bounds
    private val translucent: Boolean = graphicsConfig.device.isWindowTranslucencySupported(
        GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT
    )
    /**
     * Rounded corners are used only when per-pixel translucency is available. Otherwise the mask
     * is a plain rectangle and the panel paints opaque.
     */
    private val cornerRadius = if (translucent) 8f else 0f

    private val panel = MenuPanel()
    private val dialog = JDialog()
    /**
     * Each range holds the panel y pixels of the row at the same index in `items`. Paint and hit
     * testing both rely on that alignment.
     */
    private val rowRanges = mutableListOf<IntRange>()
    /**
     * A value of -1 means no row is selected. Hover, arrow keys, Enter and Space all read and
     * write this one value.
     */
    private var selectedIndex = -1
    /**
     * This flag guards `dismiss`, so the dialog is disposed and `onDismiss` runs only once, even
     * when focus loss follows a click or key.
     */
    private var dismissed = false

    init {
        // Rows start below a 5-pixel top margin. Separators take 9 pixels and items take 32. For
        // example, item, separator, item gives the ranges 5..36, 37..45 and 46..77, and a final y
        // of 78.
        var y = 5
        items.forEach { item ->
            val height = if (item == null) 9 else 32
            rowRanges += y until y + height
            y += height
        }

        val metrics = panel.getFontMetrics(font)
        val labelWidth = items.filterNotNull().maxOfOrNull { metrics.stringWidth(it.label) } ?: 0
        // The width is the widest label plus a 16-pixel left inset and 36 pixels of slack, and
        // never less than 150. A 120-pixel label gives 172. The height adds a 5-pixel bottom
        // margin to the last row end.
        panel.preferredSize = Dimension(maxOf(150, 16 + labelWidth + 36), y + 5)
        panel.isOpaque = !translucent

        dialog.isUndecorated = true
        dialog.type = Window.Type.UTILITY
        dialog.isAlwaysOnTop = true
        if (translucent) {
            // A fully transparent background lets the rounded corners of the painted image show
            // through.
            dialog.background = Color(0, 0, 0, 0)
        }
        dialog.contentPane = panel
        dialog.pack()
        dialog.addWindowFocusListener(object : WindowFocusListener {
            override fun windowGainedFocus(event: WindowEvent) = Unit

            // Clicking anywhere outside the popup takes focus away and closes it.
            override fun windowLostFocus(event: WindowEvent) {
                dismiss()
            }
        })
        installKeyBindings()
    }

    /**
     * The point is treated as the popup's bottom-left corner. The popup flips left if it would
     * cross the right edge and flips below the point if it would cross the top. It is then clamped
     * into the bounds. With bounds 0..1920, a width of 172 and x=1850, the right edge would be
     * 2022, so x becomes 1678.
     */
    fun showAt(point: Point) {
        val width = dialog.width
        val height = dialog.height
        var x = point.x
        var y = point.y - height
        if (x + width > bounds.x + bounds.width) x = point.x - width
        if (y < bounds.y) y = point.y
        // `maxOf` keeps the clamp range valid when the popup is wider or taller than the screen,
        // in which case it is pinned to the left or top edge.
        x = x.coerceIn(bounds.x, maxOf(bounds.x, bounds.x + bounds.width - width))
        y = y.coerceIn(bounds.y, maxOf(bounds.y, bounds.y + bounds.height - height))
        dialog.setLocation(x, y)
        dialog.isVisible = true
        dialog.toFront()
        // The panel needs focus for the Escape, arrow, Enter and Space bindings to fire.
        panel.requestFocusInWindow()
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        dialog.dispose()
        onDismiss()
    }

    private fun activateItem(index: Int) {
        val item = items.getOrNull(index)
        // This returns early for -1, out-of-range indices, separators and disabled items.
        if (item?.enabled != true) return
        // The popup is dismissed before the action runs, so `onDismiss` has already fired when the
        // action executes.
        dismiss()
        item.action()
    }

    /**
     * The selection wraps and skips separators and disabled items. With enabled indices [0, 2, 3]
     * and index 3 selected, a step of 1 gives (2+1+3)%3=0, which selects 0. Adding the list size
     * keeps a step of -1 from the first position non-negative.
     */
    private fun moveSelection(step: Int) {
        val enabledIndices = items.indices.filter { items[it]?.enabled == true }
        if (enabledIndices.isEmpty()) return
        val currentPosition = enabledIndices.indexOf(selectedIndex)
        selectedIndex = when {
            // When nothing enabled is selected, Down picks the first enabled row and Up picks the
            // last.
            currentPosition < 0 -> if (step > 0) enabledIndices.first() else enabledIndices.last()
            else -> enabledIndices[(currentPosition + step + enabledIndices.size) % enabledIndices.size]
        }
        panel.repaint()
    }

    private fun indexAt(point: Point): Int {
        if (point.x < 0 || point.x >= panel.width) return -1
        val index = rowRanges.indexOfFirst { point.y in it }
        // Separators, disabled rows, margins and points outside the panel width all return -1, so
        // hovering them clears the highlight.
        return if (index >= 0 && items[index]?.enabled == true) index else -1
    }

    private fun installKeyBindings() {
        // `WHEN_IN_FOCUSED_WINDOW` lets the keys work whenever the dialog has focus, even if the
        // panel itself does not.
        val inputMap = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        val actionMap = panel.actionMap
        bindKey(inputMap, actionMap, KeyEvent.VK_ESCAPE, "close") { dismiss() }
        bindKey(inputMap, actionMap, KeyEvent.VK_UP, "up") { moveSelection(-1) }
        bindKey(inputMap, actionMap, KeyEvent.VK_DOWN, "down") { moveSelection(1) }
        bindKey(inputMap, actionMap, KeyEvent.VK_ENTER, "enter") { activateItem(selectedIndex) }
        bindKey(inputMap, actionMap, KeyEvent.VK_SPACE, "space") { activateItem(selectedIndex) }
    }

    private fun bindKey(inputMap: InputMap, actionMap: ActionMap, keyCode: Int, name: String, action: () -> Unit) {
        inputMap.put(KeyStroke.getKeyStroke(keyCode, 0), name)
        actionMap.put(name, object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                action()
            }
        })
    }

    private inner class MenuPanel : JComponent() {
        init {
            isFocusable = true
            val pointerListener = object : MouseAdapter() {
                override fun mouseMoved(event: MouseEvent) = setHoverIndex(indexAt(event.point))

                override fun mouseDragged(event: MouseEvent) = setHoverIndex(indexAt(event.point))

                override fun mouseExited(event: MouseEvent) = setHoverIndex(-1)

                override fun mouseReleased(event: MouseEvent) {
                    // Activation happens on release of the left button, and only over an enabled
                    // row.
                    if (event.button == MouseEvent.BUTTON1) activateItem(indexAt(event.point))
                }
            }
            addMouseListener(pointerListener)
            addMouseMotionListener(pointerListener)
        }

        private fun setHoverIndex(index: Int) {
            if (index == selectedIndex) return
            selectedIndex = index
            repaint()
        }

        override fun paintComponent(graphics: Graphics) {
            // The transform scale reflects the display scaling, for example 1.5. A 172-pixel-wide
            // panel then gives a 258-pixel image, and the `max(..., 1)` keeps the image at least 1
            // pixel in each dimension.
            val g2 = graphics.create() as Graphics2D
            try {
                val scaleX = g2.transform.scaleX
                val scaleY = g2.transform.scaleY
                val imageWidth = max(ceil(width * scaleX).toInt(), 1)
                val imageHeight = max(ceil(height * scaleY).toInt(), 1)

                // render the content at the device's real pixel scale
                val content = BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB)
                val contentGraphics = content.createGraphics()
                contentGraphics.scale(scaleX, scaleY)
                paintItems(contentGraphics)
                contentGraphics.dispose()

                // clip the content to the rounded shape and draw the outline in device space
                val mask = BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB)
                val maskGraphics = mask.createGraphics()
                maskGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                maskGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                val clip = RoundRectangle2D.Float(
                    0f, 0f, width.toFloat(), height.toFloat(), cornerRadius * 2, cornerRadius * 2,
                )
                maskGraphics.scale(scaleX, scaleY)
                maskGraphics.color = Color.WHITE
                maskGraphics.fill(clip)
                // SrcIn keeps the content only where the white mask shape is opaque. The identity
                // transform copies the already-scaled content pixel for pixel.
                maskGraphics.composite = AlphaComposite.SrcIn
                maskGraphics.transform = AffineTransform()
                maskGraphics.drawImage(content, 0, 0, null)

                // The outline is drawn over the masked content in logical units. The 0.5 inset
                // centres a 1-pixel stroke inside the edge.
                maskGraphics.composite = AlphaComposite.SrcOver
                maskGraphics.scale(scaleX, scaleY)
                maskGraphics.color = colors.outline
                maskGraphics.draw(
                    RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, cornerRadius * 2, cornerRadius * 2),
                )
                maskGraphics.dispose()

                // The device-space origin is taken before the transform is reset, so the unscaled
                // mask lands where the component starts.
                val origin = g2.transform.transform(java.awt.geom.Point2D.Double(0.0, 0.0), null)
                g2.transform = AffineTransform()
                g2.drawImage(mask, origin.x.roundToInt(), origin.y.roundToInt(), null)
            } finally {
                g2.dispose()
            }
        }

        private fun paintItems(g: Graphics2D) {
            g.color = colors.background
            g.fillRect(0, 0, width, height)

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // The platform's own text rendering hints are used when present. Otherwise plain text
            // antialiasing is turned on.
            val desktopHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints") as? Map<*, *>
            if (desktopHints != null) {
                g.addRenderingHints(desktopHints)
            } else {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            }
            g.font = this@MenuPopup.font
            val metrics = g.fontMetrics

            val past: Float = width.toFloat()
            items.forEachIndexed { index, item ->
                val y = rowRanges[index].first.toFloat()
                if (item == null) {
                    g.color = colors.separator
                    // The 1-pixel line sits in the middle of the 9-pixel separator row, inset by
                    // 12 pixels on each side.
                    g.fill(Rectangle2D.Float(12f, y + 4.5f, past - 24f, 1f))
                    return@forEachIndexed
                }
                // Stale hover indices are ignored, because the highlight is painted only for an
                // enabled item.
                if (index == selectedIndex && item.enabled) {
                    g.color = colors.highlight
                    g.fill(
                        RoundRectangle2D.Float(5f, y, past - 10f, 32f, 10f, 10f),
                    )
                }
                g.color = if (item.enabled) colors.textEnabled else colors.textDisabled
                // vertically center the text in its row, rounded to whole pixels
                val baseline = (y + ((32 - metrics.height) / 2f) + metrics.ascent).roundToInt()
                g.drawString(item.label, 16, baseline)
            }
        }
    }

    companion object {
        /**
         * The translucent outline colours blend with whatever lies beneath the popup edge.
         */
        val LIGHT_THEME = MenuTheme(
            background = Color(0xFFFFFF),
            outline = Color(0, 0, 0, 40),
            textEnabled = Color(0x16140F),
            textDisabled = Color(0xA3A19D),
            highlight = Color(0xEDEDEC),
            separator = Color(0xE3E3E2),
        )
        val DARK_THEME = MenuTheme(
            background = Color(0x334155),
            outline = Color(255, 255, 255, 40),
            textEnabled = Color(0xE5E7EB),
            textDisabled = Color(0x8A93A3),
            highlight = Color(0x415069),
            separator = Color(0x47546A),
        )
    }
}
