/*
 * Draws the header of one subscription in the proxies list: its title, node count, last-update
 * subtitle, status item, list and visibility toggles, and a dots strip when collapsed. Each header
 * reads the view state held by the ProxiesUi instance: node priorities, active list keys, hidden
 * ids and the two enable flags. The toggles send user actions back through the instance's notify
 * methods.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.platform.TimeUtils
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * clickEnabled switches on both the ratio-style node count and the list toggle, while enabled
 * controls only the visibility toggle.
 */
private class ProxiesUi(
    private val nodeLookup: ProxyState,
    private val clickEnabled: Boolean,
    private val names: List<String>,
    private val hidden: Set<String>,
    private val onAction3: (String) -> Unit,
    private val enabled: Boolean,
) {
  // Header of one subscription: name, node count, update note, status and toggles.
  @Composable
  private fun subscriptionHeader(subscription: ViewSubscription, list: List<String>, expanded: Boolean, reference: Long, onClick: () -> Unit) {
    val subh = AppTheme.colors
    // The time is read once, so the relative update time and subscriptionState are measured from
    // the same instant.
    val now = TimeUtils.currentMillis()
    // This prefixed key is both looked up in names and passed to notifyListAction for the
    // subscription's whole list.
    val key = "sub:${subscription.id}"
    // Example: with clickEnabled set and 5 nodes, 3 of them with a non-null priority, the text is
    // "3/5"; otherwise it is just "5".
    val countText = if (clickEnabled) "${list.count { nodeLookup.priority(it) != null }}/${list.size}" else "${list.size}"
    val state = subscriptionState(subscription, now, reference)
    val subtitle = buildString {
      // The update note appears only when updatedAt is positive, so a zero or negative timestamp
      // gives no relative time.
      if (subscription.updatedAt > 0) append(Localizer.format("proxies.updated", "time" to formatRelativeTime(subscription.updatedAt, now)))
      // The separator goes in only when the update note came first, so the subtitle never starts
      // with " · ".
      describeSubscription(subscription)?.let { append(if (isNotEmpty()) " · " else "").append(it) }
    }
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().clickable(null, null, onClick = onClick)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
          // A blank name falls back to the id, and a disabled subscription is drawn at half alpha.
          Text(if (subscription.name.isBlank()) subscription.id else subscription.name, color = if (subscription.enabled) subh.ink else subh.ink.copy(alpha = 0.5f), fontSize = 16.sp, maxLines = 1)
          Text("($countText)", color = subh.ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
          if (!subscription.enabled) Text(Localizer.translate("proxies.subDisabled"), color = subh.ink.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.border(1.dp, subh.ink.copy(alpha = 0.3f), AppTheme.pillShape).padding(horizontal = 8.dp, vertical = 1.dp))
        }
        val listActive = names.contains(key)
        // The toggle is disabled when list is empty.
        val listToggleEnabled = clickEnabled && list.isNotEmpty()
        // Keys on the instance, key and list rebuild the lambda when any of them changes, so it
        // never keeps an old list.
        val onListToggle = remember(this@ProxiesUi, key, list) { { notifyListAction(key, list) } }
        ListToggle(listActive, listToggleEnabled, onListToggle)
        val isHidden = hidden.contains(subscription.id)
        val onVisibilityToggle = remember(this@ProxiesUi, subscription) { { notifyUnsubscribed(subscription) } }
        VisibilityToggle(isHidden, enabled, onVisibilityToggle)
      }
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
        Text(subtitle, color = subh.ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (state != null) showItem(state)
      }
      // The dots strip is shown only while collapsed and only when there are nodes.
      if (!expanded) {
        if (list.isNotEmpty()) Dots(list, null, true, null)
      }
    }
  }
}
