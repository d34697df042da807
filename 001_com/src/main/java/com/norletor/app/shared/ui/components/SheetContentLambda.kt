/*
 * Draws a bottom sheet body with a header (optional icon, title, optional subtitle, trailing slot,
 * close button), a divider, the caller's content, optional primary and secondary buttons and a
 * bottom spacer. The vertical position lives in the caller-owned offsetState: header drags change
 * it, the offset modifier renders it, and the release velocity is passed to onDrag when a drag
 * ends. The measured height goes back into heightState so the caller can use it alongside the
 * offset. Nested scroll events from the body pass through scrollConnection.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.x
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.WfColors
import kotlin.math.roundToInt

private class SheetContentLambda(
    private val sheetHeight: Float,
    private val topInset: Float,
    private val shape: RoundedCornerShape,
    private val colors: WfColors,
    private val scrollConnection: NestedScrollConnection,
    private val offsetState: MutableFloatState,
    private val heightState: MutableIntState,
    private val isDraggable: Boolean,
    private val onDrag: (Float) -> Unit,
    private val scrollable: Boolean,
    private val content: @Composable ColumnScope.() -> Unit,
    private val primaryLabel: String?,
    private val onPrimary: (() -> Unit)?,
    private val spacerHeight: Float,
    private val trailingSlot: (@Composable RowScope.() -> Unit)?,
    private val onClose: () -> Unit,
    private val subtitle: String,
    private val titleIcon: (@Composable () -> Unit)?,
    private val title: String,
    private val primaryEnabled: Boolean,
    private val primaryFilled: Boolean,
    private val secondaryLabel: String?,
    private val onSecondary: (() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A width provided through the composition local takes priority; otherwise the width is
        // capped at SheetMaxWidth.
        val portraitWidth = LocalPortraitContentWidth.current
        val maxWidth = portraitWidth ?: sheetMaxWidth
        // Dragging above the resting position is damped to a quarter of the delta.
        val dragState = rememberDraggableState { delta ->
            val next = offsetState.value + delta
            // Example: at offset 0 a delta of -40 gives next = -40, so the offset becomes 0 + (-40
            // × 0.25) = -10; at offset 20 a delta of +10 lands on 30 undamped. The test is on the
            // sum, so while still negative even a downward delta is quartered: -10 with +4 gives
            // -9.
            offsetState.floatValue =
                if (next >= 0f) next else offsetState.value + delta * 0.25f
        }
        // onSizeChanged sits outside heightIn, so the reported height is already capped;
        // sheetHeight and topInset are read as dp, e.g. 800 and 48 allow at most 752 dp.
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .offset { IntOffset(0, offsetState.value.roundToInt()) }
                .onSizeChanged { heightState.intValue = it.height }
                .heightIn(max = (sheetHeight - topInset).dp)
                .clip(shape)
                .background(colors.paper2)
                .pointerInput(Unit) {
                    // The empty handler consumes taps that land on blank parts of the sheet, so
                    // they do nothing here.
                    detectTapGestures { }
                }
                .nestedScroll(scrollConnection),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the header row acts as a drag handle, and only while isDraggable; onDragStopped
            // passes the release velocity to onDrag, which decides what happens after the drag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Vertical,
                        enabled = isDraggable,
                        onDragStopped = { onDrag(it) },
                    ).padding(AppTheme.spacingLarge),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes whatever width the trailing slot and the close button leave; the 40 dp
                // minimum matches the close button, so the header keeps its height even without a
                // subtitle.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon box is added only when titleIcon is non-null, so the 8 dp gap
                        // appears only with an icon.
                        titleIcon?.let {
                            Box(
                                modifier = Modifier.padding(end = 8.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                it()
                            }
                        }
                        Text(
                            text = title,
                            color = colors.obNeutral,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // An empty subtitle hides the second line entirely rather than drawing an
                    // empty Text.
                    if (subtitle.isNotEmpty()) {
                        Text(
                            text = subtitle,
                            color = colors.ink3,
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                }
                // Runs in the header's RowScope, placing caller content between the title column
                // and the close button.
                trailingSlot?.invoke(this)
                // The close button uses the same isDraggable flag, so turning dragging off also
                // makes taps on close do nothing.
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(40.dp)
                        .pressClickable(
                            shape = CircleShape,
                            enabled = isDraggable,
                            onClick = onClose,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    ObIcon(
                        resource = Res.Drawable.x(),
                        contentDescription = Localizer.translate("common.cancel"),
                        modifier = Modifier.size(18.dp),
                        tint = colors.obNeutral,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.divider),
            )
            // When scrollable, weight with fill = false lets the body shrink to its content yet
            // never grow past the space left, and it scrolls beyond that; otherwise weight(1f)
            // stretches it over all remaining height. The padding sits inside the scroll, so it
            // scrolls with the content.
            val contentModifier =
                if (scrollable) {
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(AppTheme.spacingLarge)
                } else {
                    Modifier
                        .weight(1f)
                        .padding(AppTheme.spacingLarge)
                }
            Column(modifier = contentModifier, content = content)
            // Buttons show only when both the label and the callback are set, and the secondary
            // button can only appear beneath a primary one.
            if (primaryLabel != null && onPrimary != null) {
                Column(
                    modifier = Modifier.padding(AppTheme.spacingLarge),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SheetButton(
                        text = primaryLabel,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = primaryEnabled,
                        onClick = onPrimary,
                    )
                    if (secondaryLabel != null && onSecondary != null) {
                        SheetSecondaryButton(
                            text = secondaryLabel,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onSecondary,
                        )
                    }
                }
            }
            // Fixed bottom gap, with spacerHeight read as dp.
            Spacer(Modifier.height(spacerHeight.dp))
        }
    }
}
