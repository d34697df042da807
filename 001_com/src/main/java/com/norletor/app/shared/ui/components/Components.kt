/*
 * Builds the app's shared Compose widgets from theme colors, shapes and motion: icons, the brand
 * mark, cards, switches, tags, buttons, a spinner, a segmented tab bar and the bottom navigation.
 * PillTabs measures its labels with SubcomposeLayout and sizes them through distribute,
 * equalShareLayout or evenly. It then composes the selected pill in a second slot that is placed
 * behind the labels, and ObSegmented only feeds it theme colors. ObSpinner, NavySpeedTestButton
 * and NavyIconButton run their infinite animations only while ConnectionFlag.enabledFlow is true,
 * and the two round buttons share NavyRoundButton for shape, border and press handling. BottomNav
 * draws its own sliding pill, while LocalBottomNavClearance and bottomNavClearance tell scrolling
 * content how much space the bar covers.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable as foundationClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.openbox_mark
import com.norletor.app.shared.resources.openbox_mark_dark
import com.norletor.app.shared.resources.x
import com.norletor.app.shared.resources.zap
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConnectionFlag
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing
import com.norletor.app.shared.ui.theme.cardSurface
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Unit directions of the spinner's eight spokes, starting at the top.
private val SpinnerDirections = List(8) { index ->
    val angle = (index * 360f / 8 - 90f) * 0.017453292f
    // The factor converts degrees to radians, and the spokes are 45° apart. Since y grows downward
    // on a canvas, index 0 points up at (0, -1) and index 2 points right at (1, 0), so rising
    // indices run clockwise.
    Offset(cos(angle), sin(angle))
}

/** Space taken by the bottom navigation; 72.dp unless provided. */
val LocalBottomNavClearance: ProvidableCompositionLocal<Dp> = compositionLocalOf { 72.dp }

/** Vector icon from a drawable resource, tinted with the current content color by default. */
@Composable
fun ObIcon(
    resource: DrawableResource,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) = Icon(
    painterResource(resource),
    contentDescription = contentDescription,
    modifier = modifier,
    tint = tint
)

/**
 * Brand mark whose image depends on how dark its background is. With dark = false it follows the
 * theme's isDark flag. With dark = true it tests the sidebar background instead, treating a
 * luminance below 0.5 as dark. A dark result shows openbox_mark_dark, otherwise openbox_mark.
 */
@Composable
fun OpenBoxMark(modifier: Modifier = Modifier, dark: Boolean = false) {
    // The local shadows the parameter, so the image choice below sees the computed darkness rather
    // than the caller's flag.
    val dark = if (dark) AppTheme.colors.sidebarBg.luminance() < 0.5f else AppTheme.colors.dark
    Image(
        painter = painterResource(if (dark) Res.Drawable.openbox_mark_dark() else Res.Drawable.openbox_mark()),
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Tab bar with a sliding pill marking the selected tab.
 */
@Composable
fun PillTabs(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    colors: OverlayColors,
    fillWidth: Boolean = false,
    disabled: Set<String> = emptySet(),
    // When set, tabs stretch to fill the bar.
    spacious: Boolean = false
) = SubcomposeLayout(
    modifier = Modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
        .clip(AppTheme.pillShape).background(colors.containerColor)
        .border(0.5.dp, colors.borderColor, AppTheme.pillShape).padding(5.dp)
    // Labels are measured by their intrinsic width, then widened or capped to fit the bar.
) { constraints ->
    val heightPx = (AppTheme.buttonHeight - 10.dp).roundToPx()
    // Labels are composed first in their own slot so their intrinsic widths are known before any
    // tab width or pill position is decided.
    val items = subcompose(BarStyle.Items) {
        PillTabContent(tabs, disabled, selected, colors, false, onSelect)
    }
    // Intrinsic widths are taken at the fixed row height, which is the button height minus the 10
    // dp of vertical padding around the bar.
    val naturalWidths = items.map { it.maxIntrinsicWidth(heightPx) }
    // Clamped to 1 so that maxWidth / count and the share helpers never divide by zero when tabs
    // is empty.
    val count = maxOf(items.size, 1)
    // Twenty dp of horizontal room per tab, added only in the unbounded branch and the
    // non-spacious branch that fits.
    val padding = 2 * 10.dp.roundToPx()
    val naturalWidth = naturalWidths.sum()
    val maxWidth = constraints.maxWidth
    // Worked example with maxWidth 300 and three tabs. Spacious naturals 60, 70, 80 all fit a
    // share of 100, so each tab gets 100. Naturals 50, 90, 120 sum to 260, so the 40 px leftover
    // is split 14, 13, 13 on top of them for exactly 300. Non-spacious 60, 70, 80 plus 20 px each
    // need 270, giving 80, 90, 100.
    val widths = when {
        !constraints.hasBoundedWidth -> naturalWidths.map { it + padding }
        // Equal widths when every label fits in an equal share of the bar.
        spacious && naturalWidths.all { it <= maxWidth / count } ->
            List(items.size) { index -> maxWidth.distribute(count, index) }
        // Reached only when some label exceeds an equal share but the total still fits, so widths
        // differ yet the leftover still tiles the bar exactly.
        spacious && naturalWidth <= maxWidth ->
            naturalWidths.mapIndexed { index, width -> width + (maxWidth - naturalWidth).distribute(count, index) }
        // Non-spacious tabs get the full padding only when all of it fits. When the labels fit but
        // the padding does not, the final branch spreads whatever is left instead.
        !spacious && naturalWidth + padding * count <= maxWidth ->
            naturalWidths.map { it + padding }
        // Whether spacious or not, this branch means the labels overflow the bar, so
        // equalShareLayout always finds a cap here.
        spacious || naturalWidth > maxWidth ->
            naturalWidths.equalShareLayout(maxWidth, count)
        else -> naturalWidths.evenly(count, maxWidth - naturalWidth)
    }
    // Each label is measured at exactly its computed width and the row height, so labels never
    // pick their own size.
    val placeables = items.mapIndexed { index, item ->
        item.measure(Constraints.fixed(widths[index], heightPx))
    }
    // Prefix sums of the widths: positions[i] is where tab i starts, and the extra last entry is
    // the total. For example, widths 80, 90, 100 give 0, 80, 170, 270.
    val positions = buildList {
        add(0)
        widths.forEach { width -> add(last() + width) }
    }
    // A bar narrower than minWidth is widened, and the extra space sits after the last tab without
    // belonging to any tab.
    val width = maxOf(widths.sum(), constraints.minWidth)
    // Yields -1 when selected is not among the tabs or is disabled, and then no pill is composed
    // at all.
    val selectedIndex = tabs.indexOfFirst { (id, _) -> id == selected && id !in disabled }
    // The pill slot is composed after the positions exist. It is measured at the full bar size so
    // it can place itself anywhere along the row.
    val pills = if (selectedIndex < 0) emptyList()
    else subcompose(BarStyle.Pill) {
        PillTabIndicatorContent(positions, selectedIndex, widths, colors)
    }.map { item -> item.measure(Constraints.fixed(width, heightPx)) }
    layout(width, heightPx) {
        // Pills are placed before the labels, so the labels draw on top of the pill.
        pills.forEach { placeable -> placeable.place(0, 0) }
        placeables.forEachIndexed { index, placeable ->
            placeable.place(positions[index], 0)
        }
    }
}

// First `total % count` slots take an extra pixel when space doesn't divide
// evenly, so the tabs tile the bar exactly, with no rounding slack left over.
private fun Int.distribute(count: Int, index: Int) = this / count + if (index < this % count) 1 else 0

// Lays out tabs by need under shortage: the largest tabs are equalized to a cap,
// while any tab needing less keeps exactly its natural width.
private fun List<Int>.equalShareLayout(maxWidth: Int, count: Int): List<Int> {
    // Water-filling cap: the widths are walked from smallest to largest, and each is granted in
    // full while it fits an even split of what remains. Example with maxWidth 300 and widths 50,
    // 200, 150: 50 × 3 ≤ 300 leaves 250 for two tabs, then 150 × 2 > 250 sets the cap to 125. The
    // result is 50, 125, 125, in the original order.
    var available = maxWidth
    var needy = count
    var cap = maxWidth / count
    for (width in sorted()) {
        // The test compares against an even split among all tabs still waiting, so one wide tab
        // sets the cap for itself and every wider tab.
        if (width * needy > available) {
            cap = available / needy
            break
        }
        available -= width; needy--
    }
    // Sorting only decides the cap, and the returned list keeps tab order. Integer division of the
    // cap can leave a few pixels unused, and if nothing breaks the loop the initial cap of
    // maxWidth / count applies.
    return map { width -> minOf(width, cap) }
}

// Adds an equal share of the leftover width to each tab; the pixel remainder is dropped.
private fun List<Int>.evenly(count: Int, leftover: Int) =
    map { width -> width + leftover / count }

/**
 * The pill springs toward targetX and targetWidth with the theme spring, and a new target restarts
 * motion from the current value. The full-size outer box gives the offset a frame spanning the
 * whole bar.
 */
@Composable
private fun SlidingPill(targetX: Dp, targetWidth: Dp, color: Color) {
    val x by animateDpAsState(targetX, MotionEasing.createSpring(), label = "pillX")
    val width by animateDpAsState(targetWidth, MotionEasing.createSpring(), label = "pillWidth")
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier.offset(x).width(width).fillMaxHeight().clip(AppTheme.pillShape)
                .background(color)
        )
    }
}

/**
 * Segmented control built on [PillTabs] with theme colors.
 */
@Composable
fun ObSegmented(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    fillWidth: Boolean = false,
    // Tabs listed here never show the selected pill.
    disabled: Set<String> = emptySet(),
    // Compact tabs keep their natural widths instead of stretching to fill the bar.
    compact: Boolean = false
) = PillTabs(
    tabs, selected, onSelect, OverlayColors(
        AppTheme.colors.segTrack,
        AppTheme.colors.segTrackBorder,
        AppTheme.colors.selectedPill,
        AppTheme.colors.onSelectedPill,
        AppTheme.colors.ink3
    ),
    fillWidth, disabled, spacious = !compact
)

/**
 * Card surface with a selected state; content is laid out in a column.
 */
@Composable
fun ObCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(AppTheme.spacingLarge),
    spacing: Dp = AppTheme.spacingMedium,
    content: @Composable ColumnScope.() -> Unit
) = Column(
    Modifier.clip(AppTheme.cardShape).then(modifier).fillMaxWidth()
        .clip(AppTheme.cardShape).cardSurface(
        AppTheme.cardShape,
        if (selected) AppTheme.colors.navySoft else AppTheme.colors.white
    )
        .border(
            if (selected) 1.5.dp else 0.5.dp,
            if (selected) AppTheme.colors.navy else AppTheme.colors.line.copy(alpha = .6f),
            AppTheme.cardShape
        )
        .padding(contentPadding),
    verticalArrangement = Arrangement.spacedBy(spacing),
    content = content
)

/** Small medium-weight label heading a section. */
@Composable
fun SectionTitle(text: String) = Text(
    text,
    color = AppTheme.colors.ink3,
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier.padding(start = 4.dp)
)

/**
 * Always-enabled switch.
 */
@Composable
fun ObSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    ObSwitch(checked, enabled = true, onCheckedChange)

/**
 * Switch that can be disabled. When disabled, taps are ignored and it renders at
 * reduced opacity.
 */
@Composable
fun ObSwitch(checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Progress animates from 0 (off) to 1 (on) over 200 ms. Both the track color and the thumb
    // offset follow it, so a toggle in mid-flight reverses smoothly.
    val progress by animateFloatAsState(
        if (checked) 1f else 0f,
        tween(200, easing = MotionEasing.decelerateEasing), label = "switch"
    )
    // The outer box is at least the minimum touch size and carries toggling, the hover icon and
    // dimming, so the whole area reacts, not just the visible track.
    Box(
        Modifier.minimumInteractiveComponentSize().alpha(if (enabled) 1f else .4f)
            .hoverHandIcon(enabled)
            .toggleable(
                value = checked,
                interactionSource = null,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            ),
        contentAlignment = Alignment.Center
    ) {
        // Track color and thumb position both follow the animated progress.
        Box(
            Modifier.size(63.dp, 28.dp).clip(AppTheme.pillShape)
                .background(lerp(AppTheme.colors.switchOff, AppTheme.colors.success, progress))
                .padding(2.dp)
        ) {
            // Thumb travel is 63 minus the 37 dp thumb minus 2 × 2 padding, which is 22 dp, so at
            // progress 0.5 the thumb sits 11 dp right. The offset lambda reads progress during
            // placement.
            Box(
                Modifier.offset { IntOffset(((63 - 37 - 2 * 2).dp.toPx() * progress).roundToInt(), 0) }
                    .size(37.dp, 24.dp).clip(AppTheme.pillShape).background(Color.White)
            )
        }
    }
}

/**
 * Loading spinner of eight spokes. The fading tail advances one spoke at a time,
 * driven by an integer step; it stays still while [ConnectionFlag.enabledFlow] is false.
 */
@Composable
fun ObSpinner(size: Dp, color: Color) {
    // When this flow is false no infinite transition is created, turn is null and the spinner
    // freezes at step 0.
    val connected by ConnectionFlag.enabledFlow.collectAsState()
    // turn runs from 0 to 8 each second, one unit per spoke.
    val turn = if (connected) rememberInfiniteTransition(label = "spinner")
        .animateFloat(0f, 8f, infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart), label = "turn")
    else null
    // derivedStateOf narrows the float to an integer step, so the canvas redraws only when the
    // step changes, eight times a second. toInt floors 7.9 to 7, and a value of 8 wraps to 0. The
    // key on turn rebuilds the derived state when the animation appears or goes away.
    val step = remember(turn) { derivedStateOf { ((turn?.value ?: 0f).toInt()) % 8 } }
    Canvas(Modifier.size(size)) {
        // Example for a 40 px canvas: radius 20, stroke 4.8, inset 9.4 and outset 17.2. Each spoke
        // then spans from about half the radius to just inside the edge, leaving room for the
        // round caps.
        val radius = this.size.minDimension / 2
        val strokeWidth = this.size.minDimension * 0.12f
        val inset = radius * 0.35f + strokeWidth / 2
        val outset = radius * 0.98f - strokeWidth / 2
        repeat(8) { index ->
            val position = (step.value - index + 8) % 8
            val direction = SpinnerDirections[index]
            drawLine(
                color.copy(alpha = color.alpha * (1f - position * 0.75f / 8f)),
                center + direction * inset, center + direction * outset,
                strokeWidth, cap = StrokeCap.Round
            )
        }
    }
}

/** Small single-line tag pill. */
@Composable
fun TagPill(text: String, color: Color = AppTheme.colors.navy, bg: Color = AppTheme.colors.navySoft) =
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = Modifier.clip(AppTheme.pillShape).background(bg)
            .padding(horizontal = 7.dp, vertical = 1.dp)
    )

/**
 * Small action pill; when not selected it is muted and ignores taps.
 */
@Composable
fun PillButton(text: String, selected: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Box(
        modifier
            .pressClickable(AppTheme.pillShape, enabled = selected, onClick = onClick)
            .background(if (selected) AppTheme.colors.navySoft else AppTheme.colors.paper3)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label's color follows selected, just as the background and the press handling above
        // do.
        Text(text, color = if (selected) AppTheme.colors.navy else AppTheme.colors.ink3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

/**
 * Speed test button: a white bordered pill with an icon and a label. The icon
 * dims while testing, and taps are ignored while testing or disabled.
 */
@Composable
fun SpeedTestButton(testing: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button uses ink3 for both icon and label. Testing only dims the icon to 40% and
    // leaves the label color unchanged.
    val color = if (enabled) AppTheme.colors.navy else AppTheme.colors.ink3
    Row(
        Modifier.pressClickable(
            AppTheme.pillShape, enabled = enabled && !testing, onClick = onClick
        )
            .background(AppTheme.colors.white)
            .border(0.5.dp, AppTheme.colors.line, AppTheme.pillShape)
            .height(34.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        ObIcon(Res.Drawable.zap(), null, Modifier.size(13.dp), color.copy(alpha = if (testing) .4f else 1f))
        Text(
            Localizer.translate(if (testing) "nodes.testing" else "nodes.test"),
            color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Round speed test button; the glyph breathes while a test runs.
 */
@Composable
fun NavySpeedTestButton(testing: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The flow is collected only while testing, because && short-circuits. The alpha breathes from
    // 1 to 0.35 and back every 1.6 s. When idle, the glyph modifier is plain Modifier and the icon
    // stays opaque.
    val pulse = if (testing && ConnectionFlag.enabledFlow.collectAsState().value) rememberInfiniteTransition(label = "speedTest")
        .animateFloat(1f, 0.35f, infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "breathe")
    else null
    // testing is passed as busy, so taps are ignored and the border turns gold during a test.
    // muted simply mirrors !enabled here.
    NavyRoundButton(
        Res.Drawable.zap(),
        Localizer.translate("nodes.test"),
        testing,
        enabled,
        !enabled,
        pulse?.let { animatedPulse -> Modifier.graphicsLayer { alpha = animatedPulse.value } } ?: Modifier,
        onClick
    )
}

/**
 * Round icon button; the glyph spins while busy.
 */
@Composable
fun NavyIconButton(
    resource: DrawableResource,
    busy: Boolean,
    enabled: Boolean = true,
    muted: Boolean = !enabled,
    onClick: () -> Unit
) {
    // One full turn per second while busy and the flow is true; otherwise the glyph stays upright.
    val spin = if (busy && ConnectionFlag.enabledFlow.collectAsState().value) rememberInfiniteTransition(label = "refresh")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart), label = "spin")
    else null
    // No description is passed here, whereas the speed test button passes its translated label.
    NavyRoundButton(
        resource,
        null,
        busy,
        enabled,
        muted,
        spin?.let { animatedSpin -> Modifier.graphicsLayer { rotationZ = animatedSpin.value } } ?: Modifier,
        onClick
    )
}

/**
 * Shared round button: taps need enabled and not busy, busy adds a thicker gold2 border, and muted
 * picks the softer glyph color. Animation reaches the glyph only through glyphModifier.
 */
@Composable
private fun NavyRoundButton(
    resource: DrawableResource,
    contentDescription: String?,
    busy: Boolean,
    enabled: Boolean,
    muted: Boolean,
    glyphModifier: Modifier,
    onClick: () -> Unit
) {
    Box(
        Modifier.size(AppTheme.buttonHeight)
            .pressClickable(CircleShape, enabled && !busy, onClick = onClick)
            .background(AppTheme.colors.sidebarHoverBg)
            .border(
                if (busy) 1.dp else 0.5.dp,
                if (busy) AppTheme.colors.gold2 else AppTheme.colors.sidebarBorder, CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        // glyphModifier comes after the size, so rotation or alpha affects only the 19 dp glyph,
        // not the button or its border.
        ObIcon(
            resource,
            contentDescription,
            Modifier.size(19.dp).then(glyphModifier), if (muted) AppTheme.colors.sidebarFg else AppTheme.colors.sidebarFgStrong)
    }
}

/** Clearance a scrolling surface needs below its last row to clear the bottom nav, plus [extra]. */
@Composable
fun bottomNavClearance(extra: Dp = AppTheme.spacingMedium): Dp = LocalBottomNavClearance.current + extra

/**
 * Bottom navigation bar with one equal-width tab per [NavItem]. A pill drawn behind
 * the row slides to the selected tab, and the selected label turns bold.
 */
@Composable
fun BottomNav(selected: NavItem, onSelect: (NavItem) -> Unit) {
    val colors = AppTheme.colors
    val shape = AppTheme.pillShape
    // t animates the selected ordinal as a float, so with the spring the pill glides through
    // fractional positions between tabs. NavItem entry order therefore sets both pill position and
    // tab order.
    val t by animateFloatAsState(selected.ordinal.toFloat(), MotionEasing.createSpring(), label = "navPill")
    // The outer padding is applied before the shadow and clip, so the bar floats inset from the
    // screen edges and bottom.
    Row(
        Modifier.padding(horizontal = AppTheme.spacingSmall).padding(bottom = AppTheme.spacingMedium)
            .fillMaxWidth().shadow(10.dp, shape, ambientColor = colors.ink, spotColor = colors.ink)
            .clip(shape).cardSurface(
            shape,
            colors.paper1.copy(alpha = .86f)
        )
            .border(0.5.dp, colors.line, shape)
            .drawBehind {
                val horizontal = 6.dp.toPx()
                val vertical = 5.dp.toPx()
                // The pill width is the inner width split evenly over the entries, matching the
                // weight(1f) columns inside the same 6 dp by 5 dp padding. For example, a 360 px
                // bar with 6 px padding and four entries gives 87 px per pill, and t = 1.5 puts
                // the pill at x = 136.5.
                val width = (size.width - horizontal * 2) / NavItem.entries.size
                val height = size.height - vertical * 2
                val offset = Offset(horizontal + width * t, vertical)
                drawRoundRect(
                    color = colors.selectedPill,
                    topLeft = offset,
                    size = Size(width, height),
                    cornerRadius = CornerRadius(height / 2)
                )
                // The stroke is inset by half its width and the radius reduced to match, so the
                // outline sits inside the filled pill instead of straddling its edge.
                val p = 0.5.dp.toPx()
                drawRoundRect(
                    color = colors.line,
                    topLeft = offset + Offset(p / 2, p / 2),
                    size = Size(width - p, height - p),
                    cornerRadius = CornerRadius(height / 2 - p / 2),
                    style = Stroke(p)
                )
            }
            .padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom
    ) {
        // The color animation is called once per entry in a fixed order, so each tab keeps its own
        // animation state across recompositions.
        NavItem.entries.forEach { item ->
            val active = selected == item
            val textColor by animateColorAsState(
                if (active) colors.onSelectedPill else colors.ink3,
                tween(150, easing = MotionEasing.decelerateEasing), label = "navText"
            )
            // Each column takes an equal weight so tab centers line up with the pill drawn behind
            // the row.
            Column(
                Modifier.weight(1f)
                    .clip(shape)
                    .clickable(onClick = { onSelect(item) })
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The tappable area includes the label.
                Box(Modifier.size(24.dp), Alignment.Center) {
                    ObIcon(item.icon, null, Modifier.size(21.dp), textColor)
                }
                // Only the weight switches instantly on selection; the color fades over 150 ms
                // with the icon's tint.
                Text(
                    Localizer.translate(item.label),
                    color = textColor,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}

/** Visual style for bar container components. */
private enum class BarStyle {
    Items,

    Pill,
}

/**
 * 药丸标签主体
 */
@Composable
private fun PillTabContent(
    tabs: List<Pair<String, String>>,
    disabledKeys: Set<String>,
    selected: String,
    colors: OverlayColors,
    locked: Boolean,
    onSelect: (String) -> Unit
) {
    tabs.forEach { (key, label) ->
        val isDisabled = key in disabledKeys
        // A disabled key never shows as selected, even when it equals selected.
        val isSelected = key == selected && !isDisabled
        val isClickable = !locked && !isDisabled
        val animatedTextColor by animateColorAsState(
            targetValue = if (isSelected) {
                colors.selectedTextColor
            } else {
                // Unselected tabs use textColor at full alpha when clickable and at 45%
                // otherwise, so locking the strip dims every unselected label.
                colors.textColor.copy(alpha = if (isClickable) 1f else 0.45f)
            },
            animationSpec = tween(150, easing = MotionEasing.decelerateEasing),
            label = "tabText"
        )
        Box(
            modifier = Modifier
                .clip(AppTheme.pillShape)
                .plainClickable(enabled = isClickable) { onSelect(key) }
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // With one line, no soft wrap and an ellipsis, a long label is cut off instead of
            // growing the pill vertically.
            Text(
                text = label,
                color = animatedTextColor,
                fontSize = 15.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Converts the pixel offset and width at index to dp in the measure scope and draws the sliding
 * pill there in the border color; both lists need an entry at index.
 */
@Composable
private fun SubcomposeMeasureScope.PillTabIndicatorContent(
    offsets: List<Int>,
    index: Int,
    widths: List<Int>,
    colors: OverlayColors
) {
    val indicatorOffsetDp = offsets[index].toDp()
    val indicatorWidthDp = widths[index].toDp()
    SlidingPill(
        indicatorOffsetDp,
        indicatorWidthDp,
        colors.pillColor
    )
}

/** Shows the hand cursor while the pointer is over an enabled element. */
fun Modifier.hoverHandIcon(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this

/**
 * Tap handling for the app's own widgets: the hand cursor on hover and the indication provided
 * by [PlatformClickEffects]. The second overload takes an explicit interaction source and
 * indication, as the foundation one does.
 */
fun Modifier.clickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    hoverHandIcon(enabled).foundationClickable(enabled = enabled, onClick = onClick)

fun Modifier.clickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = hoverHandIcon(enabled)
    .foundationClickable(interactionSource, indication, enabled = enabled, onClick = onClick)

/**
 * Clickable with the current [LocalIndication] when no indication is given, so rows and cards
 * show the app's press feedback.
 */
fun Modifier.clickableWithIndication(
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    clickable(interactionSource, indication ?: LocalIndication.current, enabled, onClick)
}

/** Clickable without any indication: only the hand cursor marks it. */
fun Modifier.plainClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(null, null, enabled, onClick)

/**
 * Clips to [shape] and makes the element clickable; while pressed it shrinks slightly and dims,
 * so buttons drawn after this modifier (background, border) take part in the press.
 */
fun Modifier.pressClickable(shape: Shape, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, tween(120), label = "press")
    graphicsLayer {
        scaleX = scale
        scaleY = scale
        alpha = if (pressed) 0.85f else 1f
    }.clip(shape).clickable(source, null, enabled, onClick)
}

/**
 * Sheet over a scrim with a title row (optional [titleIcon], [title], [subtitle] and a close
 * button) above its content. The content scrolls only when [scrollable] is set, so with it off a
 * lazy list inside can take the remaining height by weight. Scrim taps and the close button call
 * [onClose].
 */
@Composable
fun SheetScaffold(
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    scrollable: Boolean = true,
    titleIcon: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = Overlay {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .3f)).plainClickable(onClick = onClose),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            Modifier.widthIn(max = sheetMaxWidth).fillMaxWidth().fillMaxHeight(.92f).clip(AppTheme.sheetShape)
                .background(AppTheme.colors.paper).plainClickable {}.padding(AppTheme.paddingDefault)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                titleIcon?.invoke()
                Column(Modifier.weight(1f)) {
                    Text(title, color = AppTheme.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    if (subtitle.isNotEmpty()) Text(subtitle, color = AppTheme.colors.ink3, fontSize = 13.sp)
                }
                ObIcon(Res.Drawable.x(), null, Modifier.size(20.dp).pressClickable(CircleShape, onClick = onClose), AppTheme.colors.ink3)
            }
            Spacer(Modifier.height(AppTheme.spacingMedium))
            Column(Modifier.weight(1f).fillMaxWidth().then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier), content = content)
        }
    }
}

