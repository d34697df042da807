/*
 * Shows a popup menu anchored to a trigger rectangle given in window coordinates, drawn in an
 * overlay that fills the window. DropdownLayer records the overlay's own window position and
 * converts the anchor into local coordinates inside a custom measure policy. When the panel would
 * overflow, the policy flips it to the anchor's other side and clamps it inside an 8dp margin.
 * Placement also writes the corner that the panel's graphics layer scales from during a one-time
 * 200 ms scale-and-fade. Taps outside the panel or the back key call onDismiss, and ObMenuItem
 * rows fill the content.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.check
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing
import kotlin.math.roundToInt

/** 菜单最小宽度。 */
private val MenuWidth = 250.dp
/**
 * Space above the first and below the last item inside the panel.
 */
private val MenuVerticalPadding = 10.dp

/**
 * Row geometry for ObMenuItem: the 43dp icon box includes its 21dp start padding, leaving 22dp for
 * the 13dp check mark, so labels line up whether or not an item is checked.
 */
private val MenuItemHeight = 42.dp
private val MenuItemStartPadding = 21.dp
private val MenuIconSize = 13.dp
private val MenuIconBoxWidth = 43.dp
private val MenuItemEndPadding = 20.dp

/**
 * 弹出下拉菜单：由 [Overlay] 承载，跟随触发点浮在内容之上。
 * [triggerRect] 为触发按钮在窗口中的矩形，菜单靠其锚定定位。
 */
@Composable
fun ObDropdownMenu(
    triggerRect: Rect?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Overlay {
        DropdownLayer(triggerRect = triggerRect, onDismiss = onDismiss, content = content)
    }
}

@Composable
private fun DropdownLayer(
    triggerRect: Rect?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    // 浮层在窗口中的位置，用于把锚点坐标换算进布局坐标系
    var host by remember { mutableStateOf(Offset.Zero) }
    // 动画起点（浮层局部空间）：默认从左上展开，水平或垂直方向翻转时起点移到对应的一侧
    var transformOrigin by remember { mutableStateOf(TransformOrigin(0f, 0f)) }
    // Remembered and started by a Unit-keyed effect, so the entry animation runs once each time
    // the layer enters composition.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(200, easing = MotionEasing.decelerateEasing))
    }
    // 返回键关闭菜单
    SystemBackHandler(onBack = onDismiss)
    // 点击菜单外部关闭菜单
    val dismissModifier = remember(onDismiss) {
        // The panel consumes its own taps through NoOpTapHandler, so only taps on the empty area
        // around it reach this detector.
        Modifier.pointerInput(Unit) {
            detectTapGestures(onTap = { onDismiss() })
        }
    }
    // 与窗口边缘保持 8dp 间距；放不下时翻转到触发矩形的另一侧
    val placement = remember(triggerRect) {
        // Rebuilt only when triggerRect changes; host is read during placement, so a later change
        // of the overlay's position re-runs placement without rebuilding the policy.
        MeasurePolicy { measurables, constraints ->
            val margin = 8.dp.roundToPx()
            // Only the single Column child is measured; min constraints are dropped so it keeps
            // its own size, and its width is capped at the window width minus both margins.
            val placeable = measurables.first().measure(
                constraints.copy(
                    minWidth = 0,
                    maxWidth = (constraints.maxWidth - margin * 2).coerceAtLeast(0),
                    minHeight = 0,
                ),
            )
            layout(constraints.maxWidth, constraints.maxHeight) {
                // A null triggerRect anchors at the overlay origin. Example: a trigger at window
                // (300, 500) with the overlay at (0, 24) gives a local anchor at (300, 476).
                val anchor = (triggerRect ?: Rect.Zero).translate(-host.x, -host.y)
                // coerceAtLeast keeps the coerceIn range non-empty; a panel larger than the free
                // space is pinned at the margin.
                val maxX = (constraints.maxWidth - placeable.width - margin).coerceAtLeast(margin)
                val maxY = (constraints.maxHeight - placeable.height - margin).coerceAtLeast(margin)
                // Example: overlay width 1080, panel 700, anchor left 500: 500 + 700 = 1200 >
                // 1072, so it flips; x = anchor right 560 − 700 = −140, then clamped to 8.
                val flipX = anchor.left.roundToInt() + placeable.width > constraints.maxWidth - margin
                val flipY = anchor.top.roundToInt() + placeable.height > constraints.maxHeight - margin
                val x = (if (flipX) anchor.right.roundToInt() - placeable.width else anchor.left.roundToInt())
                    .coerceIn(margin, maxX)
                val y = (if (flipY) anchor.bottom.roundToInt() - placeable.height else anchor.top.roundToInt())
                    .coerceIn(margin, maxY)
                // Written during placement and read in the graphics layer, so the growth corner
                // follows the flip without recomposing the content.
                transformOrigin = TransformOrigin(if (flipX) 1f else 0f, if (flipY) 1f else 0f)
                placeable.place(x, y)
            }
        }
    }
    Layout(
        content = {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    // scale 0.95→1 + fade，展开提示落在动画起点角
                    scaleX = 0.95f + 0.05f * progress.value
                    scaleY = 0.95f + 0.05f * progress.value
                    alpha = progress.value
                    // The right side is the remembered state set during placement, not the layer's
                    // own property.
                    this.transformOrigin = transformOrigin
                }
                .width(IntrinsicSize.Max)
                .widthIn(min = MenuWidth)
                .shadow(
                    elevation = 24.dp,
                    shape = AppTheme.sheetShape,
                    ambientColor = Color.Black.copy(alpha = 0.18f),
                    spotColor = Color.Black.copy(alpha = 0.18f),
                )
                .clip(AppTheme.sheetShape)
                .background(colors.white)
                .border(0.5.dp, colors.divider.copy(alpha = 0.6f), AppTheme.sheetShape)
                .pointerInput(Unit, NoOpTapHandler)
                .padding(vertical = MenuVerticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { host = it.positionInWindow() }
            .then(dismissModifier),
        measurePolicy = placement,
    )
}

/**
 * 下拉菜单条目：左侧选中图标区 + 16sp 标签。
 */
@Composable
fun ObMenuItem(label: String, checked: Boolean = false, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MenuItemHeight)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kept even when unchecked so the label always starts at the same offset.
        Box(
            modifier = Modifier
                .width(MenuIconBoxWidth)
                .padding(start = MenuItemStartPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (checked) {
                ObIcon(
                    resource = Res.Drawable.check(),
                    modifier = Modifier.size(MenuIconSize),
                    tint = colors.ink,
                )
            }
        }
        // One line only, because the row has a fixed 42dp height.
        Text(
            text = label,
            modifier = Modifier.padding(end = MenuItemEndPadding),
            color = colors.ink,
            fontSize = 16.sp,
            maxLines = 1,
        )
    }
}
