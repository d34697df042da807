/*
 * Adds a group of cards to a lazy list, one list item per slot, drawn so they read as a single
 * rounded panel: the first item rounds its top corners, the last its bottom corners, and a lone
 * item rounds all four. Each item's surface comes from cardBorder, which builds the fill and
 * hairline border paths once per size and only replays them at draw time. When a backdrop image
 * set is present, each item records its root position on every layout, and the draw step uses it
 * to line the backdrop up across the cards. A spacer item keyed by the prefix closes the group.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.ImageSet
import com.norletor.app.shared.ui.theme.LocalBackdrop
import com.norletor.app.shared.ui.theme.drawBackdrop

/**
 * One row of a card group: its unique lazy-list [key], the space [weight] above its content
 * (the first row of a group takes the group's top padding instead), and the [content].
 */
class SlotItem(
    val key: String,
    val weight: Dp,
    val content: @Composable () -> Unit,
)

/** Where an item sits in a card group: alone, first, inside or last. */
private enum class ItemPosition {
    Single, Top, Middle, Bottom
}

/**
 * Item keys are the slot keys plus "$prefix:gap", and lazy list keys must be unique across the
 * whole list, so titles must not repeat and each group needs its own prefix.
 */
fun LazyListScope.addCards(
    prefix: String,
    items: List<SlotItem>,
) {
    items.forEachIndexed { index, slot ->
        val corners =
            when {
                // Size 1 is checked before the index tests so a lone item gets Single rather than
                // Top; three items give Top, Middle, Bottom.
                items.size == 1 -> ItemPosition.Single
                index == 0 -> ItemPosition.Top
                index == items.lastIndex -> ItemPosition.Bottom
                else -> ItemPosition.Middle
            }
        item(key = slot.key) {
            val colors = AppTheme.colors
            val image = LocalBackdrop.current
            // Holds the item's last top-left in root coordinates; it stays at zero until the first
            // layout pass reports a position.
            val surfaceTopLeft = remember { mutableStateOf(Offset.Zero) }
            val baseModifier =
                Modifier.fillMaxWidth().then(
                    if (corners == ItemPosition.Bottom) {
                        // Bottom items are at least one corner radius tall, because the bottom
                        // stroke path starts its corner arcs at height minus radius and needs that
                        // to stay at or below the top edge.
                        Modifier.heightIn(min = AppTheme.cornerRadiusMedium)
                    } else {
                        Modifier
                    },
                )
            val positionedModifier =
                if (image != null) {
                    // The listener is attached only when a backdrop exists, since only the
                    // backdrop drawing reads the position.
                    baseModifier.onGloballyPositioned { surfaceTopLeft.capturePosition(it) }
                } else {
                    baseModifier
                }

            val borderModifier =
                positionedModifier.cardBorder(
                    position = corners,
                    fillColor = colors.white,
                    borderColor = colors.line.copy(alpha = 0.6f),
                    image = image,
                    surfaceTopLeft = surfaceTopLeft,
                )
            // Only the first item gets large top padding and only the last gets large bottom
            // padding; a single item gets both, and the others use the slot's own weight on top.
            val topPadding = if (index == 0) AppTheme.spacingLarge else slot.weight
            val bottomPadding = if (index == items.lastIndex) AppTheme.spacingLarge else 0.dp
            Box(
                modifier =
                    borderModifier.padding(
                        start = AppTheme.spacingLarge,
                        top = topPadding,
                        end = AppTheme.spacingLarge,
                        bottom = bottomPadding,
                    ),
            ) { slot.content() }
        }
    }
    item(
        key = "$prefix:gap",
        content = LazyCardSingletons.spacerContent,
    )
}

/**
 * Fills the full bounds with the position's shape, then strokes a border inset by half the stroke
 * width so the line stays inside the bounds.
 */
private fun Modifier.cardBorder(
    position: ItemPosition,
    fillColor: Color,
    borderColor: Color,
    image: ImageSet?,
    surfaceTopLeft: State<Offset>,
): Modifier {
    // All per-frame stable values live in the cache block so the only work per
    // frame is the draw closure reading them.
    return drawWithCache {
        // These values are recomputed only when the cache is rebuilt, for example when the size
        // changes, not on every frame.
        val radius = AppTheme.cornerRadiusMedium.toPx()
        val strokeWidth = 0.5f.dp.toPx()
        // A stroke is centred on its path, so moving the path in by half the width keeps the whole
        // line inside; a 0.5dp stroke at density 2 is 1px wide with a 0.5px inset.
        val inset = strokeWidth / 2f
        val width = size.width
        val height = size.height
        // Corner arcs use radius minus inset so the border corner shares its centre with the fill
        // corner; a radius of 12px with a 0.5px inset gives a 23px arc box.
        val arcDiameter = (radius - inset) * 2f

        val fillPath =
            Path().apply {
                when (position) {
                    ItemPosition.Single -> {
                        addRoundRect(
                            RoundRect(0f, 0f, width, height, CornerRadius(radius)),
                        )
                    }

                    ItemPosition.Top -> {
                        addRoundRect(
                            RoundRect(
                                0f,
                                0f,
                                width,
                                height,
                                topLeftCornerRadius = CornerRadius(radius),
                                topRightCornerRadius = CornerRadius(radius),
                            ),
                        )
                    }

                    ItemPosition.Middle -> {
                        addRect(Rect(0f, 0f, width, height))
                    }

                    ItemPosition.Bottom -> {
                        addRoundRect(
                            RoundRect(
                                0f,
                                0f,
                                width,
                                height,
                                bottomRightCornerRadius = CornerRadius(radius),
                                bottomLeftCornerRadius = CornerRadius(radius),
                            ),
                        )
                    }
                }
            }
        val stroke = Stroke(width = strokeWidth)

        val strokePath =
            Path().apply {
                when (position) {
                    ItemPosition.Single -> {
                        addRoundRect(
                            RoundRect(
                                inset,
                                inset,
                                width - inset,
                                height - inset,
                                CornerRadius(radius - inset),
                            ),
                        )
                    }

                    // The path is left open: up the left side, across the top, down the right
                    // side, with no bottom edge, so the border runs on into the next card.
                    ItemPosition.Top -> {
                        moveTo(inset, height)
                        // The left arc's centre is at y = inset + (radius - inset) = radius, so
                        // the line ends exactly where the arc at 180 degrees begins.
                        lineTo(inset, radius)
                        arcTo(
                            Rect(inset, inset, inset + arcDiameter, inset + arcDiameter),
                            startAngleDegrees = 180f,
                            sweepAngleDegrees = 90f,
                            forceMoveTo = false,
                        )
                        // The right arc's centre is at x = width - radius, so at 270 degrees it
                        // starts at (width - radius, inset), where this line ends.
                        lineTo(width - radius, inset)
                        arcTo(
                            Rect(
                                width - inset - arcDiameter,
                                inset,
                                width - inset,
                                inset + arcDiameter,
                            ),
                            startAngleDegrees = 270f,
                            sweepAngleDegrees = 90f,
                            forceMoveTo = false,
                        )
                        lineTo(width - inset, height)
                    }

                    // Two separate vertical lines and no horizontal edges, so stacked middle items
                    // show continuous sides with no seams between them.
                    ItemPosition.Middle -> {
                        moveTo(inset, 0f)
                        lineTo(inset, height)
                        moveTo(width - inset, 0f)
                        lineTo(width - inset, height)
                    }

                    ItemPosition.Bottom -> {
                        moveTo(inset, 0f)
                        lineTo(inset, height - radius)
                        // A negative sweep runs from the left point (180 degrees) down to the
                        // bottom point (90 degrees), tracing the corner from the side toward the
                        // bottom edge.
                        arcTo(
                            Rect(
                                inset,
                                height - inset - arcDiameter,
                                inset + arcDiameter,
                                height - inset,
                            ),
                            startAngleDegrees = 180f,
                            sweepAngleDegrees = -90f,
                            forceMoveTo = false,
                        )
                        lineTo(width - radius, height - inset)
                        arcTo(
                            Rect(
                                width - inset - arcDiameter,
                                height - inset - arcDiameter,
                                width - inset,
                                height - inset,
                            ),
                            startAngleDegrees = 90f,
                            sweepAngleDegrees = -90f,
                            forceMoveTo = false,
                        )
                        // The path ends at the top right with no top edge, matching the open
                        // bottom of the card above.
                        lineTo(width - inset, 0f)
                    }
                }
            }
        // Without a backdrop the shape is filled with a solid colour; otherwise the backdrop is
        // drawn clipped to the same shape at the item's root offset. The border is drawn last, so
        // it always sits on top of the fill.
        onDrawBehind {
            if (image == null) {
                drawPath(fillPath, fillColor)
            } else {
                clipPath(fillPath, ClipOp.Intersect) {
                    drawBackdrop(image, surfaceTopLeft.value, fillColor)
                }
            }
            drawPath(strokePath, color = borderColor, style = stroke)
        }
    }
}

/**
 * Stores the node's top-left corner in root coordinates, which the backdrop drawing uses as its
 * offset.
 */
private fun MutableState<Offset>.capturePosition(coordinates: LayoutCoordinates) {
    value = coordinates.positionInRoot()
}
