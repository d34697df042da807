/*
 * Animates a pager to a page chosen from a target string, using a spring animation.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.pager.PagerState
import com.norletor.app.shared.ui.theme.MotionEasing

class ScrollToPageCoroutine(
    private val state: PagerState,
    private val target: String,
) {
    suspend fun runSuspend() {
        // Only the exact string "config" maps to page 0; every other value, including an empty
        // one, goes to page 1.
        val page = if (target == "config") 0 else 1
        state.animateScrollToPage(page, animationSpec = MotionEasing.createSpring())
    }
}
