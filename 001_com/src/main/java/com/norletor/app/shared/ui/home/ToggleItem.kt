/*
 * Lazy list item for the region card with an auto-locate action. A shared MutableState flag marks
 * that detection is in progress. The card reads it, and the flag is set around the autoLocate call
 * launched on the given coroutine scope. The card shows the region groups of the active router's
 * catalog as a segmented control over the stored choice.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.PillButton
import com.norletor.app.shared.ui.theme.AppTheme

import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleItem(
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

/**
 * "I'm in" over the catalog's region groups; the recommended (default) group carries a mark. A
 * pick stores the group and refreshes the tunnel. The auto-locate pill is muted while [enabled]
 * is false, and a spinner replaces it while [detecting].
 */
@Composable
internal fun drawRegionCard(importer: ConfigImporter, enabled: Boolean, detecting: Boolean, onToggle: () -> Unit) {
    val appData by importer.store.state.collectAsState()
    val groups = importer.store.getRegionCatalog(appData).groups
    val language = Localizer.getCurrentLanguage()
    val colors = AppTheme.colors
    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Localizer.translate("home.region"),
                modifier = Modifier.weight(1f),
                color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            if (detecting) {
                Box(Modifier, Alignment.Center) { ObSpinner(20.dp, colors.navy) }
            } else {
                PillButton(Localizer.translate("home.autoLocate"), selected = enabled, onClick = onToggle)
            }
        }
        // Without a router catalog there are no groups to pick from (getRegionGroup needs one).
        if (groups.isNotEmpty()) {
            ObSegmented(
                groups.map { group ->
                    val label = group.label(language)
                    group.id to if (group.default) "$label · ${Localizer.translate("home.recommended")}" else label
                },
                importer.store.getRegionGroup(appData).id,
                { id ->
                    importer.store.setDefaultRegion(id)
                    importer.refreshTunnelState()
                },
            )
        }
    }
}
