/*
 * Draws one connection card for a lazy list. The constructor fixes the connection list, query,
 * colors, proxy flag, resolver and raw-mode state, and ItemContent uses them for the item at a
 * given index. The card shows the host, then a direct label or a proxy label, then a detail line.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.route.HostRewriter
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.nodes.HopName
import com.norletor.app.shared.ui.nodes.ProxyResolver
import com.norletor.app.shared.ui.nodes.TextStyle2
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.WfColors

/**
 * A factory class that provides the item content for the LazyColumn.
 */
class LazyConnectionItems(
    private val connections: List<KernelConnection>,
    private val query: String,
    private val colors: WfColors,
    private val viaProxy: Boolean,
    private val resolver: ProxyResolver?,
    private val rawMode: MutableState<Boolean>
) {
    /**
     * Reading rawMode.value here makes the card recompose when the raw-mode state changes.
     */
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // The index must be in 0 until connections.size.
        val connection = connections[index]
        // This is an exact element match against the chain list. For example, chains ["x", "y"]
        // with query "y" is direct, but query "yy" is not.
        val direct = connection.chains.contains(query)
        // This holds the first chain entry. It is null when the chain list or that first entry is
        // empty.
        val exitNodeTag = connection.chains.firstOrNull()
            ?.takeIf { it.isNotEmpty() }

        ObCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = HostRewriter.rewriteUrlHost(connection.host, rawMode.value),
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                if (direct) {
                    Text(
                        Localizer.translate("conn.direct"),
                        color = colors.ink3, fontSize = 12.sp,
                        maxLines = 1
                    )
                } else {
                    // The label text depends on viaProxy. The tag may be null and is passed to
                    // ProxyLabel unchanged.
                    ProxyLabel(
                        if (viaProxy) Localizer.translate("conn.viaProxy") else Localizer.translate("conn.proxy"),
                        exitNodeTag,
                        resolver
                    )
                }
            }
            // The detail line joins the upper-cased network, the rewritten destination and the
            // rule. It wraps to at most two lines.
            Text(
                "${connection.network.uppercase()} ${HostRewriter.rewriteUrlHost(connection.destination, rawMode.value)} · ${connection.rule}",
                color = colors.ink3, fontSize = 11.5.sp,
                maxLines = 2
            )
        }
    }
}

/**
 * The proxy label, then the exit node's name: through the resolver when there is one, else the
 * plain tag. A null tag leaves the label alone.
 */
@Composable
private fun ProxyLabel(label: String, tag: String?, resolver: ProxyResolver?) {
    val colors = AppTheme.colors
    Text(label, color = colors.ink3, fontSize = 12.sp, maxLines = 1)
    if (tag != null) {
        if (resolver != null) HopName(resolver, tag, style = TextStyle2.LABEL)
        else Text(" " + tag, color = colors.ink3, fontSize = 12.sp, maxLines = 1)
    }
}
