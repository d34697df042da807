/*
 * Lazy list item whose render method draws the traffic card, passing along only the importer it
 * was built with. The card samples the running kernel's totals once a second through
 * trafficSamplingJob and shows the active connections, upload and download rates.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.theme.AppTheme

internal class ConnectionStatusItem(private val importer: ConfigImporter) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        drawTrafficCard(importer = importer)
    }
    
}

/**
 * Three columns, active connections, up and down, each a label over its value. Sampling runs only
 * while the tunnel is running with a kernel endpoint; otherwise every value shows the dash.
 */
@Composable
internal fun drawTrafficCard(importer: ConfigImporter) {
    val tunnel by importer.platform.tunnelConfig.state.collectAsState()
    val endpoint = (tunnel.status as? TunnelStatus.Running)?.endpoint
    val stats = remember { mutableStateOf(TrafficStats()) }
    // Keyed on the endpoint, so a new session restarts sampling and a stop cancels it.
    LaunchedEffect(endpoint) {
        stats.value = TrafficStats()
        if (endpoint != null) trafficSamplingJob(ProxyParser.create(endpoint), stats)
    }
    ObCard {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
            TrafficValue(Localizer.translate("home.activeConns"), stats.value.connections, Modifier.weight(1f))
            TrafficValue(Localizer.translate("home.upload"), stats.value.up, Modifier.weight(1f))
            TrafficValue(Localizer.translate("home.download"), stats.value.down, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TrafficValue(label: String, value: String, modifier: Modifier) {
    val colors = AppTheme.colors
    Column(modifier) {
        Text(label, color = colors.ink3, fontSize = 12.sp, maxLines = 1)
        Text(value, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}
