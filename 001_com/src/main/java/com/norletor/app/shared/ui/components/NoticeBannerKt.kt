/*
 * Shows a single transient notice card at the top of the screen, pinned below the status bar,
 * driven by NoticeManager.shown. NoticeHost collects that state, dismisses each notice through
 * NoticeManager three seconds after it appears, and runs the exit animation. NoticeCard draws the
 * card, colours its text by notice kind and runs the entry animation. A tap on the card dismisses
 * it early through the same NoticeManager.dismiss call as the timer.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing
import kotlinx.coroutines.delay

@Composable
fun NoticeHost() {
    val shown by NoticeManager.shown.collectAsState()
    // Keyed on the notice id, so a new notice cancels the previous timer and starts a fresh three
    // seconds; when shown becomes null the effect restarts and returns at once without scheduling
    // anything.
    LaunchedEffect(shown?.id) {
        val id = shown?.id ?: return@LaunchedEffect
        delay(3_000L)
        NoticeManager.dismiss(id)
    }

    // Keep the last non-null notice so the exit animation can still render it.
    val last = remember { mutableStateOf<NoticeManager.Shown?>(shown) }
    if (shown != null) last.value = shown

    val density = LocalDensity.current
    val statusBarHeight = WindowInsets.statusBars.getTop(density)
    val portraitContentWidth = LocalPortraitContentWidth.current
    // The card is 32dp narrower than the portrait content width, or than the window width if none
    // is provided; for example, a 400dp window gives a 368dp maximum.
    val cardMaxWidth =
        (portraitContentWidth ?: with(density) { LocalWindowInfo.current.containerSize.width.toDp() }) -
            32.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = with(density) { statusBarHeight.toDp() }),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Entry is left to NoticeCard, which keys its animation per notice, so this wrapper only
        // animates the exit: a 150ms fade and a slide up by a third of the card's height over
        // 180ms.
        AnimatedVisibility(
            visible = shown != null,
            enter = EnterTransition.None,
            exit = fadeOut(
                animationSpec = tween(durationMillis = 150, easing = MotionEasing.decelerateEasing),
                targetAlpha = 0f,
            ) + slideOutVertically(
                animationSpec = tween(durationMillis = 180, easing = MotionEasing.decelerateEasing),
                targetOffsetY = { -it / 3 },
            ),
        ) {
            // While exiting, shown is already null, so the card is drawn from the remembered last
            // notice to keep its content on screen until it fades.
            last.value?.let { current ->
                NoticeCard(
                    shown = current,
                    maxWidth = cardMaxWidth,
                )
            }
        }
    }
}

@Composable
private fun NoticeCard(shown: NoticeManager.Shown, maxWidth: Dp) {
    val colors = AppTheme.colors
    // Starting at false with a target of true makes the card animate in when it is first composed,
    // and again whenever a different notice id replaces the current one while still visible.
    val visibleState = remember(shown.id) {
        MutableTransitionState(initialState = false).apply { targetState = true }
    }
    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 200, easing = MotionEasing.decelerateEasing),
            initialAlpha = 0f,
        ) + slideInVertically(
            animationSpec = tween(durationMillis = 260, easing = MotionEasing.decelerateEasing),
            initialOffsetY = { -it / 3 },
        ),
    ) {
        Box(
            modifier = Modifier.padding(AppTheme.spacingSmall),
            contentAlignment = Alignment.TopStart,
        ) {
            val template = shown.notice
            val shape = AppTheme.cardShape
            // The when covers every NoticeKind, so a new kind will not compile until it is given a
            // colour here.
            val textColor = when (template.kind) {
                NoticeKind.Info -> colors.ink
                NoticeKind.Success -> colors.success
                NoticeKind.Error -> colors.danger
            }
            // Modifier order matters: shadow, background and border draw the card shape, the click
            // area covers that whole card, and the final padding only insets the text within it.
            Text(
                text = template.text,
                modifier = Modifier
                    .widthIn(max = maxWidth)
                    .shadow(elevation = 6.dp, shape = shape)
                    .background(colors.surface, shape)
                    .border(width = 0.5.dp, color = colors.line.copy(alpha = 0.6f), shape = shape)
                    .clickable { NoticeManager.dismiss(shown.id) }
                    .padding(AppTheme.spacingLarge),
                color = textColor,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                fontSize = 14.sp,
            )
        }
    }
}
