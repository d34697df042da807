/*
 * Renders a node's SVG icon inside a fixed width×height box, or nothing at all when the SVG text
 * is empty or no painter can be built from it. Icons that are not plain code are scaled with Fit
 * and get no border. Plain-code icons are sized from the painter's own aspect ratio, centered, and
 * then outlined with a faint 1dp border that hugs the drawn graphic.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * 节点图标视图
 *
 * 渲染节点图标，支持两种模式：
 * - 非纯代码图标：按 Fit 缩放放进固定 [width]×[height] 容器。
 * - 纯 SVG 代码：先用 [aspectRatio] 的宽高比把图形居中放进固定 [width]×[height] 容器，
 *   再用 [drawSelectionBorder] 在实际渲染出的图形外贴一圈边框。
 */
@Composable
fun NodeIconView(
    icon: NodeIcon,
    modifier: Modifier = Modifier,
    width: Dp = 30.dp,
    height: Dp = 20.dp
) {
    if (icon.svg.isEmpty()) return
    val painter = rememberSvgPainter(icon.svg) ?: return

    // 非纯代码图标：直接按 Fit 放进固定容器，不加边框。
    if (!icon.isPlainCode) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier.size(width, height),
            contentScale = ContentScale.Fit
        )
        return
    }

    // 纯 SVG 代码：按 painter 的固有宽高比居中放进固定容器
    // （类似 CSS content-box + aspect-ratio），然后在实际渲染出的图形外贴一圈边框。
    val ratio = aspectRatio(painter)
    // Dp divided by Dp gives a Float, so the box's ratio is compared with the graphic's. For
    // example, a 30×20 box with ratio 1.0 gives 1.5 > 1, so height limits and the result is 20×20.
    // With ratio 2.0 width limits and the result is 30×15.
    val (renderW, renderH) = if (width / height > ratio) {
        height * ratio to height
    } else {
        width to width / ratio
    }
    val borderColor = AppTheme.colors.primary.copy(alpha = 0.15f)

    Box(
        modifier = modifier.size(width, height),
        contentAlignment = Alignment.Center
    ) {
        // FillBounds cannot distort here because renderW×renderH already has the painter's ratio,
        // and it makes the image fill the exact bounds the border is drawn around.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(renderW, renderH)
                .drawWithContent { drawSelectionBorder(borderColor) },
            contentScale = ContentScale.FillBounds
        )
    }
}

/** 从 painter 取 intrinsicSize 的宽高比；拿不到有效尺寸时退回默认 4:3。 */
private fun aspectRatio(painter: Painter): Float {
    val size = painter.intrinsicSize
    // Zero or negative sides would give a ratio of 0 or infinity and break the division on the
    // width-limited branch.
    return if (size == Size.Unspecified || size.width <= 0f || size.height <= 0f) {
        4f / 3f
    } else {
        size.width / size.height
    }
}

/**
 * 在图形外贴一圈边框：先绘制原图内容，再画一个外扩 Stroke 矩形。
 * 边宽只有 1dp，直接画在原图边界外侧，让边框和图形之间不留空隙。
 */
private fun ContentDrawScope.drawSelectionBorder(color: Color) {
    // The image is drawn first so the border paints on top of it.
    drawContent()
    val stroke = 1.dp.toPx()
    // A stroke is centered on its outline, so shifting out by half a stroke and growing by one
    // stroke puts the inner edge exactly on the image bounds. At 2px per dp, the rectangle spans
    // from -1 to width+1.
    drawRect(
        color = color,
        topLeft = Offset(-stroke / 2, -stroke / 2),
        size = Size(size.width + stroke, size.height + stroke),
        style = Stroke(width = stroke)
    )
}
