/*
 * Shows a settings card for a content filter and the sheets it opens, keeping one copy of the
 * filter state for the current router and profile. Every change, whether status refresh, enable,
 * disable, scope confirmation, certificate download or regeneration, goes through one load call
 * whose first argument names the action and whose result replaces the shown state. Flags such as
 * `pendingAction`, `details`, `sheetOpen` and `confirmRegenerate` choose which extra sheet or
 * dialog shows on top of the card. A shared busy flag stops overlapping requests and disables the
 * controls while a request runs.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.platform.SettingsStore
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.check
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.ConnectionFlag
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.components.SheetButton
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.SheetLabel
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Draws the card plus its management sheet, details sheet, confirmation sheet and regenerate
 * dialog; all of them read and write the same remembered state declared below.
 */
@Composable
fun ContentFilterCard(
    configImporter: ConfigImporter,
    settingsStore: SettingsStore
) {
    val colors = AppTheme.colors
    val appData by configImporter.store.state.collectAsState()
    // The profile comes from the collected app data, so a profile switch recomposes with new ids;
    // both ids fall back to empty when no profile exists.
    val profile = configImporter.store.getActiveProfile(appData)
    val routerId = profile?.router?.id.orEmpty()
    val profileId = profile?.id.orEmpty()
    val connectionEnabled by ConnectionFlag.enabledFlow.collectAsState()
    val latency by configImporter.latencyFlow.collectAsState()
    val tunnelSnapshot by configImporter.platform.tunnelConfig.state.collectAsState()
    // The filter cannot be changed while the tunnel is running or starting
    val tunnelActive = tunnelSnapshot.status is TunnelStatus.Running ||
        tunnelSnapshot.status is TunnelStatus.Starting
    val scope = rememberCoroutineScope()
    // Every piece of local state is keyed on `routerId` and `profileId`, so switching profile
    // drops the old state and open sheets instead of showing one profile's data under another.
    val settings = remember(routerId, profileId) { mutableStateOf(ContentFilterSettingsState()) }
    // Busy starts true, so the switch and buttons stay disabled until a fetch finishes.
    val busy = remember(routerId, profileId) { mutableStateOf(true) }
    var sheetOpen by remember(routerId, profileId) { mutableStateOf(false) }
    var details by remember(routerId, profileId) { mutableStateOf<String?>(null) }
    var pendingAction by remember(routerId, profileId) { mutableStateOf<String?>(null) }
    var confirmRegenerate by remember(routerId, profileId) { mutableStateOf(false) }

    // Asks the store to run `scopeValue` and returns the resulting state. When the store returns
    // null, the old settings stay on screen and only a failure notice shows. A non-blank error is
    // both stored and shown, so the diagnostics sheet can still display it later.
    suspend fun fetch(scopeValue: String) {
        busy.value = true
        try {
            val state = settingsStore.loadFilterSettings(routerId, scopeValue, profileId)
            if (state != null) {
                settings.value = state

                if (state.error.isNotBlank()) NoticeManager.showError(state.error)
            } else {
                NoticeManager.showError(Localizer.translate("filter.failure"))
            }
        } finally {
            busy.value = false
        }
    }

    // Entry point for user actions. A request made while another is running is dropped, not
    // queued. For example, a tap on download during a status fetch does nothing.
    fun submit(scopeValue: String) {
        if (!busy.value) {
            scope.launch { fetch(scopeValue) }
        }
    }

    // Refreshes status on a profile change, when the connection flag turns on, and on each new
    // latency value. It calls `fetch` directly because `submit` would be blocked by the initial
    // busy value of true.
    LaunchedEffect(routerId, profileId, connectionEnabled, latency) {
        if (connectionEnabled) {
            fetch("status")
        }
    }

    // Opening the management sheet forces a fresh status read so the step checkmarks reflect the
    // current certificate state.
    LaunchedEffect(sheetOpen) {
        if (sheetOpen) {
            fetch("status")
        }
    }
    ObCard {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.translate("filter.title"),
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Turning the switch off is always allowed when idle, but turning it on needs at
                // least one rule. For example, requested false with a rule count of 0 leaves the
                // switch disabled. Turning it on only opens the disclosure sheet; the enable
                // request is sent after confirmation there, while turning it off submits right
                // away.
                ObSwitch(
                    checked = settings.value.requested,
                    enabled = !busy.value && !tunnelActive && (settings.value.requested || settings.value.ruleCount > 0),
                    onCheckedChange = { checked ->
                        if (checked) {
                            pendingAction = "enable"
                        } else {
                            submit("disable")
                        }
                    }
                )
            }
            SettingHint(Localizer.translate("filter.settingsHint")) {
                Text(settings.value.ruleCount.toString(), color = colors.ink2, fontSize = 13.sp)
            }
            // Explains why the switch is disabled while the tunnel runs or starts.
            if (tunnelActive) {
                SettingHint(Localizer.translate("filter.lockedWhileConnected"))
            }
        }
        CardDivider()
        Row(
            modifier = Modifier.fillMaxWidth().clickable { sheetOpen = true },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                Localizer.translate("filter.manage"),
                modifier = Modifier.weight(1f),
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            ObIcon(
                Res.Drawable.chevron_right(),
                modifier = Modifier.padding(start = 6.dp).size(18.dp),
                tint = colors.accent
            )
        }
    }

    if (sheetOpen) {
        ObSheet(
            title = Localizer.translate("filter.title"),
            subtitle = Localizer.translate("filter.settingsHint"),
            onDismiss = { sheetOpen = false }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
                ObCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Localizer.translate("filter.title"),
                            modifier = Modifier.weight(1f),
                            color = colors.ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Opens the same disclosure sheet as enabling, but with the action
                        // "scope", which is later passed to the store unchanged.
                        SheetButton(
                            Localizer.translate("filter.confirmScope"),
                            enabled = !busy.value && settings.value.ruleCount > 0,
                            modifier = Modifier,
                            onClick = { pendingAction = "scope" }
                        )
                    }
                }
                // Step one counts as done once a CA exists that could be probed
                val downloadDone = settings.value.hasCA && settings.value.trust != "cannotProbe"
                // The install step counts as done when the trust value says installed but not
                // trusted, or when it is already trusted. For example, trust "installedNotTrusted"
                // with trusted false ticks step two but not step three.
                val installDone = settings.value.trust == "installedNotTrusted" || settings.value.trusted
                FilterStep(
                    Localizer.translate("filter.stepDownload"),
                    Localizer.translate("filter.stepDownloadHint"),
                    downloadDone
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
                        SheetButton(
                            Localizer.translate("filter.stepDownload"),
                            enabled = !busy.value,
                            modifier = Modifier,
                            onClick = { submit("download") }
                        )
                        // Regeneration is offered only once a CA exists, and it always goes
                        // through the confirmation dialog first.
                        if (settings.value.hasCA) {
                            SheetButton(
                                Localizer.translate("filter.regenerate"),
                                enabled = !busy.value,
                                modifier = Modifier,
                                onClick = { confirmRegenerate = true }
                            )
                        }
                    }
                }
                // Each later step is dimmed until the previous one is done. The enabled flag only
                // changes opacity and does not block taps.
                FilterStep(
                    Localizer.translate("filter.stepInstall"),
                    Localizer.translate("filter.stepInstallHint"),
                    installDone,
                    enabled = downloadDone
                )
                FilterStep(
                    Localizer.translate("filter.stepTrust"),
                    Localizer.translate("filter.stepTrustHint"),
                    settings.value.trusted,
                    enabled = installDone
                )
                ObCard {
                    // Tapping sets the kind of details sheet to show; the string chosen here is
                    // compared again when the sheet is built.
                    Column(modifier = Modifier.fillMaxWidth().clickable { details = "certificate" }) {
                        FilterValue(Localizer.translate("filter.certificateDetails"), settings.value.trust)
                    }
                }
                ObCard {
                    Column(modifier = Modifier.fillMaxWidth().clickable { details = "diagnostics" }) {
                        // This card shows the rule count, but the sheet it opens shows the stored
                        // error text instead.
                        FilterValue(Localizer.translate("filter.diagnostics"), settings.value.ruleCount.toString())
                    }
                }
            }
        }
    }

    // Any kind other than "certificate" falls into the diagnostics branch.
    details?.let { kind ->
        ObSheet(
            title = Localizer.translate(if (kind == "certificate") "filter.certificateDetails" else "filter.diagnostics"),
            subtitle = "",
            onDismiss = { details = null }
        ) {
            if (kind == "certificate") {
                // Shows the trust value under a fixed caption, inside a selection container so it
                // can be copied.
                SheetLabel("SHA-256")
                SelectionContainer {
                    Text(settings.value.trust, color = colors.ink, fontSize = 13.sp)
                }
                SheetButton(
                    Localizer.translate("filter.regenerate"),
                    enabled = !busy.value,
                    modifier = Modifier.padding(top = AppTheme.spacingMedium),
                    onClick = { confirmRegenerate = true }
                )
            } else {
                SelectionContainer {
                    Text(settings.value.error, color = colors.ink, fontSize = 13.sp)
                }
            }
        }
    }

    // The action string is either "enable" or "scope". It picks the title and confirm label and is
    // passed to the store as the request kind.
    pendingAction?.let { action ->
        ObSheet(
            title = Localizer.translate(if (action == "enable") "filter.enable" else "filter.confirmScope"),
            subtitle = Localizer.format("filter.domainsCount", "n" to settings.value.hostnames.size),
            onDismiss = { pendingAction = null },
            // The confirm button is disabled without rules and shows the busy spinner.
            footer = {
                SheetButton(
                    Localizer.translate(if (action == "enable") "filter.agreeEnable" else "common.ok"),
                    Modifier.fillMaxWidth().padding(AppTheme.paddingDefault),
                    enabled = !busy.value && settings.value.ruleCount > 0,
                    loading = busy.value,
                    onClick = {
                        pendingAction = null
                        submit(action)
                    },
                )
            },
        ) {
            FilterHint(Localizer.translate("filter.disclosure"))
            // The extra script disclosure appears only when at least one rule set has scripts.
            if (settings.value.sets.any { it.scriptCount > 0 }) {
                FilterHint(Localizer.translate("filter.scriptDisclosure"))
            }
            FilterDomains(settings.value.hostnames)
        }
    }

    // Confirming asks the store to regenerate the certificate through the same busy-guarded path
    // as every other action.
    if (confirmRegenerate) {
        ConfirmDialog(
            title = Localizer.translate("filter.regenerate"),
            message = Localizer.translate("filter.regenerateHint"),
            confirmLabel = Localizer.translate("filter.regenerate"),
            onConfirm = { submit("regenerate") },
            onDismiss = { confirmRegenerate = false }
        )
    }
}

/**
 * Draws one numbered setup step as a card with a checkmark when done and optional action buttons
 * below the hint.
 */
@Composable
private fun FilterStep(title: String, hint: String, done: Boolean, enabled: Boolean = true, content: @Composable (() -> Unit)? = null) {
    val colors = AppTheme.colors
    // A disabled step is drawn at 45 percent opacity.
    val alpha = if (enabled) 1f else 0.45f
    ObCard(modifier = Modifier.alpha(alpha)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (done) {
                ObIcon(
                    Res.Drawable.check(),
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent)
            }
        }
        FilterHint(hint)
        if (content != null) { content() }
    }
}

/**
 * Lists every hostname as its own lazy item. Each hostname is also the item key, so the list must
 * hold distinct values, because LazyColumn rejects duplicate keys.
 */
@Composable
fun FilterDomains(hostnames: List<String>) { val colors = AppTheme.colors
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) { items(hostnames, key = { it }) { hostname -> Text(hostname, color = colors.ink, fontSize = 13.sp) } }
}
/**
 * Secondary grey text used for step hints and disclosures.
 */
@Composable
private fun FilterHint(text: String) { Text(text, color = AppTheme.colors.ink2, fontSize = 13.sp) }
/**
 * Draws a label that takes the spare width, with its value in secondary colour aligned to the top
 * of the row.
 */
@Composable
private fun FilterValue(label: String, value: String) { val colors = AppTheme.colors; Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium), verticalAlignment = Alignment.Top) {
    Text(label, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 14.sp); Text(value, color = colors.ink2, fontSize = 14.sp)
} }
