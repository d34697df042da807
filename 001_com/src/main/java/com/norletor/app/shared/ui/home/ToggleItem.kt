/*
 * Lazy list item for the region card with an auto-locate action. A shared MutableState flag marks
 * that detection is in progress. The card reads it, and the flag is set around the autoLocate call
 * launched on the given coroutine scope.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToggleItem(
    private val importer: ConfigImporter,
    private val enabled: Boolean,
    private val coroutineScope: CoroutineScope,
    private val state: MutableState<Boolean>,
) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        val detecting = state.value
        fun startAutoToggle() {
            // Set before launching so the card shows the detecting state right away.
            state.value = true
            coroutineScope.launch {
                try {
                    NoticeManager.show(importer.autoLocate())
                } finally {
                    // Runs in finally, so the flag clears even if autoLocate or NoticeManager.show
                    // throws or the coroutine is cancelled.
                    state.value = false
                }
            }
        }
        val onToggle = remember(coroutineScope, importer) { { startAutoToggle() } }
        drawRegionCard(importer, enabled, detecting, onToggle = onToggle)
    }
    
}
