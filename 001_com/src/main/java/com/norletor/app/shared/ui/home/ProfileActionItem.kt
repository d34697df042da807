/*
 * Lazy list item that draws the router configuration entries for one profile, handing the importer
 * and that profile to drawRouterConfigs. The entries are the bundle's policy selectors: each row
 * shows the selector's name and its current exit, and a tap opens a menu of its members; a pick
 * goes to ConfigImporter.updateBundleFlag.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_down
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObDropdownMenu
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObMenuItem
import com.norletor.app.shared.ui.components.SectionTitle
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

internal class ProfileActionItem(private val importer: ConfigImporter, private val profile: Profile) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        drawRouterConfigs(importer, profile)
    }
}

/**
 * Draws nothing when the profile has no bundle or the bundle no policy selectors. A policy's name
 * comes from the bundle view when it lists the tag, else the tag itself.
 */
@Composable
internal fun drawRouterConfigs(importer: ConfigImporter, profile: Profile) {
    val appData by importer.store.state.collectAsState()
    val bundle = remember(profile.id, appData.profiles) { importer.store.getBundle(profile.id) } ?: return
    val policies = bundle.policyTags().mapNotNull { bundle.outbound(it) }
    if (policies.isEmpty()) return
    val colors = AppTheme.colors
    Column {
        SectionTitle(Localizer.translate("home.policies"))
        Text(
            Localizer.format("home.policiesHint", "name" to profile.name),
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = colors.ink3, fontSize = 12.sp,
        )
        ObCard {
            policies.forEach { selector ->
                val name = bundle.view.policies.firstOrNull { it.tag == selector.tag }?.name?.takeIf { it.isNotBlank() } ?: selector.tag
                val current = importer.store.resolveSelection(profile.id, selector.tag, appData)
                var anchor by remember { mutableStateOf<Rect?>(null) }
                var open by remember { mutableStateOf(false) }
                Row(
                    Modifier.fillMaxWidth().onGloballyPositioned { anchor = it.boundsInWindow() }.clickable { open = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(name, Modifier.weight(1f), color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(current ?: "—", Modifier.padding(start = 8.dp), color = colors.ink3, fontSize = 13.sp, maxLines = 1)
                    ObIcon(Res.Drawable.chevron_down(), null, Modifier.padding(start = 4.dp).size(14.dp), colors.ink3)
                }
                if (open) {
                    ObDropdownMenu(anchor, onDismiss = { open = false }) {
                        selector.members.forEach { member ->
                            ObMenuItem(member, checked = member == current) {
                                open = false
                                importer.updateBundleFlag(selector.tag, member)
                            }
                        }
                    }
                }
            }
        }
    }
}
