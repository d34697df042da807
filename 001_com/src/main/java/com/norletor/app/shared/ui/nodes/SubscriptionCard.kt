/*
 * Draws a row list of subscription members, one item per key in list. For each key it reads
 * members, kind, live state and delay from the shared proxies.proxyLookup, and reads the expanded
 * and pending state from ProxiesUi. It then passes these to showSubscriptionItem.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SubscriptionCard(
    private val list: List<String>,
    private val proxies: ProxiesUi,
    private val prefix: String,
) {
    @Composable
    fun Content() {
        showRowList(list) { scope, memberKey ->
            val members = proxies.proxyLookup.membersOf(memberKey)
            val kind = proxies.proxyLookup.kindOf(memberKey)
            val live = proxies.proxyLookup.liveOf(memberKey)
            val delay = proxies.proxyLookup.delayOf(memberKey)
            val expanded = memberKey in proxies.expandedKeys
            // Per-member keys have the form "m:<prefix>:<member>"
            val selecting = ("m:$prefix:$memberKey") in proxies.names
            // The callback exists only when proxies.expandable is true, and otherwise
            // onModeSelected gets null. It sends the member-scoped key, the prefix and a
            // one-element list holding this member.
            val onGroupAction =
                if (proxies.expandable) ({
                    proxies.onGroupAction(("m:$prefix:$memberKey"), prefix, listOf(memberKey))
                }) else null
            with(scope) {
                // Modifier.weight(1f) needs the RowScope, so items in a row split its width
                // equally.
                showSubscriptionItem(
                    members = members,
                    kind = kind,
                    live = live,
                    single = false,
                    delay = delay,
                    pending = selecting,
                    onModeSelected = onGroupAction,
                    requirePerMember = null,
                    modifier = Modifier.weight(1f),
                    expanded = expanded,
                )
            }
        }
    }
}
