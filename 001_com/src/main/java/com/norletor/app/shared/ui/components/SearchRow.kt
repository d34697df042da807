/*
 * Draws a search control that sits at the end of a full-width row as a circular button and, once
 * tapped, animates into a pill-shaped text field spanning the row. A local `focused` flag drives
 * everything: it switches the pill's content, sets the target of the width animation, and triggers
 * a focus request for the text field. The query text is held by the caller through `value` and
 * `onValueChange`, while searching and closing are passed back through `onSearch` and `onClose`.
 * The `leadingIcon` content is laid out beneath the pill and is covered by it as the pill widens.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.search
import com.norletor.app.shared.resources.x
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing

@Composable
fun SearchRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onSearch: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = false,
    height: Dp = AppTheme.buttonHeight,
    keyboardType: KeyboardType = KeyboardType.Text,
    leadingIcon: @Composable () -> Unit,
) {
    // All five colours switch together on `isActive`, so the active look applies to the collapsed
    // button and the expanded field alike.
    val colors = AppTheme.colors
    val bgColor = if (isActive) colors.sidebarHoverBg else colors.white
    val borderColor = if (isActive) colors.sidebarBorder else colors.line
    val contentColor = if (isActive) colors.sidebarFgStrong else colors.ink
    val bodyColor = if (isActive) colors.sidebarFg else colors.ink3

    // This flag is only the component's open/closed state and is not read back from the text
    // field's real focus, so clearing keyboard focus alone leaves the pill open.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Runs from 0 to 1 over 220 ms on opening and back on closing, and is used directly as the
    // fraction of extra width the pill takes.
    val pillWidth by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(220, easing = MotionEasing.decelerateEasing),
    )

    // Keyed on `focused`, so this runs after the composition that added the text field, by which
    // point the requester is attached; any exception from `requestFocus` is swallowed, leaving the
    // pill open without focus.
    LaunchedEffect(focused) {
        if (focused) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The end padding of `height + 8.dp` keeps the leading content clear of the collapsed
        // circle; the pill is drawn later in this Box, so it covers this content as it widens.
        Box(modifier = Modifier.fillMaxWidth().padding(end = height + 8.dp)) {
            leadingIcon()
        }

        // The pill grows from a circle of the row height to the full width while focused.
        val expandedWidth = height + ((maxWidth - height).coerceAtLeast(0.dp)) * pillWidth

        // Example: with `maxWidth` 300dp, `height` 40dp and the animation at 0.5, the width is 40
        // + 260 × 0.5 = 170dp; the `coerceAtLeast` keeps it at `height` when the row is narrower
        // than the button.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(expandedWidth)
                .height(height)
                .clip(AppTheme.pillShape)
                .background(bgColor)
                .border(0.5.dp, borderColor, AppTheme.pillShape),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // When collapsed, the pill is a single `height`-sized tap target, and tapping it is
            // the only way to open the field.
            if (!focused) {
                Box(
                    modifier = Modifier.size(height).pressClickable(CircleShape) { focused = true },
                    contentAlignment = Alignment.Center,
                ) {
                    ObIcon(Res.Drawable.search(), modifier = Modifier.size(17.dp), tint = contentColor)
                }
            } else {
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = AppTheme.spacingSmall)
                        .focusRequester(focusRequester)
                        .keyboardField(),
                    textStyle = TextStyle(color = contentColor, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        when {
                            // A blank or whitespace-only query only dismisses the keyboard;
                            // `focused` stays true in both branches, so the field stays open.
                            value.isNotBlank() -> {
                                focusManager.clearFocus()
                                onSearch()
                            }
                            else -> {
                                focusManager.clearFocus()
                            }
                        }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(if (isActive) contentColor else colors.navy),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn first and `inner()` after it, so the cursor
                            // and text render above it; the placeholder disappears as soon as any
                            // character is typed.
                            if (value.isEmpty()) {
                                Text(placeholder, color = bodyColor, fontSize = 15.sp, maxLines = 1)
                            }
                            inner()
                        }
                    },
                )

                // This button appears whenever `value` has any characters, including whitespace
                // only, and it calls `onSearch` without the blank check used by the keyboard
                // action.
                if (value.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(height - 4.dp)
                            .pressClickable(CircleShape) {
                                focusManager.clearFocus()
                                onSearch()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ObIcon(Res.Drawable.search(), modifier = Modifier.size(17.dp), tint = contentColor)
                    }
                }

                Box(
                    modifier = Modifier
                        .padding(end = 2.dp)
                        .size(height - 4.dp)
                        .pressClickable(CircleShape) {
                            // Keyboard focus is cleared before `focused` is set to false, which
                            // removes the text field from composition; `value` is not changed
                            // here, so whatever the caller keeps shows again when the field is
                            // reopened.
                            focusManager.clearFocus()
                            focused = false
                            onClose()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ObIcon(Res.Drawable.x(), modifier = Modifier.size(16.dp), tint = bodyColor)
                }
            }
        }
    }
}
