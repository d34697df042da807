/*
 * Shows a confirm-or-cancel modal whose chosen action is held back until the closing animation has
 * finished. ConfirmDialog wraps the caller's callbacks into one cancel closure and one confirm
 * closure, and hands them to ConfirmLayer inside Overlay. ConfirmLayer keeps one
 * MutableTransitionState shared by the scrim and the card, plus a slot for the pending action. The
 * scrim, the back gesture and both buttons all go through the same dismiss lambda. That lambda
 * stores the action and flips the target to hidden, and a LaunchedEffect runs the stored action
 * once the shared transition settles hidden.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.LocalBackdrop
import com.norletor.app.shared.ui.theme.MotionEasing

/** Corner shape of the confirm card. */
private val cornerShape = RoundedCornerShape(36.dp)

/** Translucent black scrim drawn over everything behind the card. */
private val scrimColor = Color.Black.copy(alpha = 0.25f)

/**
 * A confirm/cancel modal: a title, an explanatory message, and two equal-width buttons (Cancel on
 * the left in navy, the confirm label on the right in danger red or navy). Tapping the scrim cancels.
 *
 * Open is a fade + scale_in; close is a fade + scale_out at 0.97. The chosen action runs once the
 * fade-out has finished: [onDismiss] and then [onDismissed] on cancel, or [onDismiss] and then
 * [onConfirm] on confirm.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    // true - the confirm button reads in `danger` red; false - it stays navy.
    destructive: Boolean = true,
    // Called after [onDismiss] when the dialog is cancelled.
    onDismissed: () -> Unit = {},
) {
    // Both closures are passed down unrun, and neither callback fires at tap time, because
    // ConfirmLayer invokes only one of them after its fade-out completes.
    Overlay {
        // Cancel runs onDismiss before onDismissed, and confirm runs onDismiss before onConfirm,
        // so the caller's close handling always comes first in either path.
        ConfirmLayer(
            title = title,
            message = message,
            confirmLabel = confirmLabel,
            destructive = destructive,
            onCancel = {
                onDismiss()
                onDismissed()
            },
            onConfirm = {
                // Close, then perform the confirmed action.
                onDismiss()
                onConfirm()
            },
        )
    }
}

/**
 * The confirm card over a scrim. A tap records [onCancel] or [onConfirm] and starts the fade-out;
 * the recorded action runs once the layer is fully hidden.
 */
@Composable
private fun ConfirmLayer(
    title: String,
    message: String,
    confirmLabel: String,
    destructive: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The palette is read once here and used for the card surface, its border, the text inks and
    // the confirm colour.
    val inks = AppTheme.colors
    // Open state set at first composition so it animates in from invisible; close is AnimatedVisibility's.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // The remembered action to honour once the fade-out has finished.
    val after = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Idempotent guard so a rapid "tap, tap again before the fade ends" records only the first
    // remembered action.
    val dismiss: (() -> Unit) -> Unit = remember(visible) {
        { action ->
            if (after.value == null) {
                // The action is stored before the target flips, so it is already set by the time
                // the exit transition can settle hidden and the effect below can run it.
                after.value = action
                // Setting the target to false starts the exit on both AnimatedVisibility blocks at
                // once, since they share this one state object.
                visible.targetState = false
            }
        }
    }
    // Fire the remembered action only once the layer has fully faded out.
    LaunchedEffect(visible.isIdle, visible.currentState) {
        // At first composition currentState is false but targetState is true, so this does not
        // fire. After the open it is idle and visible, so again nothing happens. After a dismiss,
        // roughly 150 ms later the state is idle with current and target both false, and the
        // stored action runs. The keys do not change after that, so the action runs a single time.
        if (visible.isIdle && !visible.currentState && !visible.targetState) after.value?.invoke()
    }
    // Cancel on back (and on the scrim below) - a confirm defaults to not performing the action.
    SystemBackHandler { dismiss(onCancel) }
    // The backdrop is explicitly blanked here (null) instead of inheriting the host's.
    CompositionLocalProvider(LocalBackdrop provides null) {
        // The full-size box stacks the scrim under the centred card. Both children are driven by
        // the same visible state, so they appear and vanish together.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Scrim (fade). Taps anywhere in it cancel, so taps behind the dim layer are blocked.
            AnimatedVisibility(
                visibleState = visible,
                enter = fadeIn(
                    animationSpec = tween(200, easing = MotionEasing.decelerateEasing),
                    initialAlpha = 0f,
                ),
                exit = fadeOut(
                    animationSpec = tween(150, easing = MotionEasing.decelerateEasing),
                    targetAlpha = 0f,
                ),
            ) {
                // The scrim's exit uses the same 150 ms as the card's. This keeps the shared
                // transition from reporting idle while one layer is still fading.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(scrimColor)
                        .pointerInput(Unit) { detectTapGestures { dismiss(onCancel) } },
                )
            }
            // The card adds a scale to the fade, growing from 0.95 on open and shrinking to 0.97
            // on close around its centre.
            AnimatedVisibility(
                visibleState = visible,
                enter = fadeIn(
                    animationSpec = tween(200, easing = MotionEasing.decelerateEasing),
                    initialAlpha = 0f,
                ) + scaleIn(
                    animationSpec = tween(200, easing = MotionEasing.decelerateEasing),
                    initialScale = 0.95f,
                ),
                exit = fadeOut(
                    animationSpec = tween(150, easing = MotionEasing.decelerateEasing),
                    targetAlpha = 0f,
                ) + scaleOut(
                    animationSpec = tween(150, easing = MotionEasing.decelerateEasing),
                    targetScale = 0.97f,
                ),
            ) {
                // Card: a radius-36 white surface with a hairline border, inset from the board edge.
                // The open/close is the scale_in/scale_out above.
                Column(
                    Modifier
                        .fillMaxWidth(0.8f)
                        .widthIn(max = 360.dp)
                        .clip(cornerShape)
                        .background(inks.white)
                        .border(0.5.dp, inks.line.copy(alpha = 0.5f), cornerShape)
                        // Swallow taps on the card so they never reach the scrim.
                        .pointerInput(Unit) { detectTapGestures { } }
                        .padding(vertical = AppTheme.spacingLarge),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title sits in bold 17 sp ink. It is padded on the sides only, because
                    // the column's own padding supplies the vertical inset.
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = AppTheme.spacingLarge),
                        color = inks.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A fixed 6 dp gap keeps the message visually tied to the title.
                    Spacer(Modifier.height(6.dp))
                    // The message uses the lighter ink3 colour at 15 sp and wraps freely, so the
                    // card grows in height to fit it.
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = AppTheme.spacingLarge),
                        color = inks.ink3,
                        fontSize = 15.sp,
                    )
                    // The larger spacingMedium gap separates the text block from the buttons.
                    Spacer(Modifier.height(AppTheme.spacingMedium))
                    // The action row: two equal-width buttons side by side.
                    Row(
                        modifier = Modifier.padding(horizontal = AppTheme.spacingLarge),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The Cancel label comes from Localizer by key, while the confirm label is
                        // supplied by the caller. Both buttons use weight(1f), so each gets half
                        // of the row width left after the spacingMedium gap.
                        DialogButton(
                            text = Localizer.translate("common.cancel"),
                            color = inks.navy,
                            modifier = Modifier.weight(1f),
                            onClick = { dismiss(onCancel) },
                        )
                        // Only the confirm colour follows destructive: a destructive action
                        // reads in `danger` red, otherwise navy.
                        DialogButton(
                            text = confirmLabel,
                            color = if (destructive) inks.danger else inks.navy,
                            modifier = Modifier.weight(1f),
                            onClick = { dismiss(onConfirm) },
                        )
                    }
                }
            }
        }
    }
}

/** One of the two equal-width dialog actions: 48 dp tall, pill-shaped, with a faint ink fill. */
@Composable
private fun DialogButton(text: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // The button reads the theme itself, so only the text colour varies between Cancel and
    // confirm.
    val inks = AppTheme.colors
    // The caller's modifier comes first so the RowScope weight applies before the fixed 48 dp
    // height. The shared ink fill at 10 percent alpha is added after pressClickable in the chain.
    Box(
        modifier
            .height(48.dp)
            .pressClickable(shape = AppTheme.pillShape, onClick = onClick)
            .background(inks.ink.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center,
    ) {
        // With maxLines = 1 a long label stays on one line inside its half-width button rather
        // than growing the button taller.
        Text(
            text = text,
            color = color,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
