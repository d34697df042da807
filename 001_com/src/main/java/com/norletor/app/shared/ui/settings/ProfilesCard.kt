/*
 * Renders the settings card that lists saved configuration profiles and lets the user import new
 * ones, sync a profile, or delete one. Store state and VPN status are collected as Compose state,
 * so every emission recomposes the list. All imports and syncs go through launchImport, which
 * allows only one job at a time and makes every button in the card disabled while it runs. A few
 * state holders (importExpanded, editProfile, deleteProfile) choose which sheet or dialog is drawn
 * below the card. Setting one of them to non-null or true opens that view, and its dismiss
 * callback resets it.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.alert_circle
import com.norletor.app.shared.resources.plus
import com.norletor.app.shared.resources.power
import com.norletor.app.shared.resources.refresh
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.tunnel.isDisconnected
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.ServerRegionLine
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.SheetButton
import com.norletor.app.shared.ui.components.SheetTextArea
import com.norletor.app.shared.ui.components.TagPill
import com.norletor.app.shared.ui.components.fileDropTarget
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfilesCard(cfg: ConfigImporter) {
    val c = AppTheme.colors
    // The store's observed state drives the profile list, and the VPN status flow decides whether
    // sync buttons are enabled.
    val appData by cfg.store.state.collectAsState()
    val snapshot by cfg.platform.tunnelConfig.state.collectAsState()
    // Recomputed on every recomposition from the latest tunnel snapshot, so the sync buttons
    // follow the tunnel state without any extra bookkeeping: a sync runs only while the tunnel is
    // down, as the importer refuses it otherwise.
    val tunnelIdle = isDisconnected(snapshot)
    var importExpanded by remember { mutableStateOf(false) }
    var deleteProfile by remember { mutableStateOf<Profile?>(null) }
    var editProfile by remember { mutableStateOf<Profile?>(null) }
    // syncing is the single busy flag shared by the header button, every row button and the sheet
    // actions, while syncingId only picks which row shows a spinner.
    var syncing by remember { mutableStateOf(false) }
    var syncingId by remember { mutableStateOf<String?>(null) }
    val importScope = rememberCoroutineScope()

    // one import or sync at a time; id marks the profile row that shows the spinner
    fun launchImport(id: String? = null, scan: suspend () -> Notice) {
        // syncing is set synchronously, before the coroutine starts, so a second tap in the same
        // frame already sees true and returns without starting a second job.
        if (syncing) return
        syncing = true
        syncingId = id
        // The scope comes from rememberCoroutineScope, so the job is cancelled when this
        // composable leaves composition, and the finally block still clears the flags.
        importScope.launch {
            try {
                // Whatever Notice the scan returns is shown as a notice. An exception skips
                // the notice, but finally still re-enables the buttons.
                NoticeManager.show(scan())
            } finally {
                syncing = false
                syncingId = null
            }
        }
    }

    // blank or missing text is reported as a failed scan
    fun importFromText(text: String?) {
        if (text.isNullOrBlank()) {
            NoticeManager.showError(Localizer.translate("import.scanFailed"))
            return
        }
        // No id is passed, so no row shows a spinner, though every button is still disabled until
        // the import finishes.
        launchImport { cfg.importFromText(text) }
    }

    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = Localizer.translate("settings.config"),
                modifier = Modifier.weight(1f),
                color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
            )
            // Tapping this opens the import sheet. Both the click and the tint are tied to
            // syncing, so it cannot be opened while a job runs.
            ObIcon(
                Res.Drawable.plus(),
                contentDescription = Localizer.translate("settings.addConfig"),
                modifier = Modifier
                    .pressClickable(CircleShape, enabled = !syncing) { importExpanded = true }
                    .padding(4.dp)
                    .size(20.dp),
                tint = if (syncing) c.ink2 else c.navy,
            )
        }

        // The placeholder appears only for an empty list. The forEach below then draws nothing.
        if (appData.profiles.isEmpty()) {
            Text(
                text = Localizer.translate("settings.configEmpty"),
                color = c.ink2, fontSize = 12.sp,
            )
        }
        appData.profiles.forEach { profile ->
            CardDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Router profiles never resolve an active node, so their title falls back to
                    // the card name or profile name and they get no protocol line.
                    val activeNode = if (profile.kind == "router") null else cfg.store.getActiveNode(profile, appData)
                    // Non-router profiles use the fallback lookup that also takes the active node;
                    // router profiles use the plain card lookup, which may give null.
                    val card = if (profile.kind == "router")
                        cfg.store.getServerCard(profile, appData)
                    else
                        cfg.store.getServerCardOrFallback(profile, activeNode, appData)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // node label first, then a non-blank card name, then the profile name
                        val title = activeNode?.let { cfg.store.getNodeLabel(profile, it, appData) }
                            ?: card?.name?.takeIf { it.isNotBlank() } ?: profile.name
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f, fill = false),
                            color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The warning icon appears when either flag is set. If both are set, the
                        // rotated text wins. Tapping it opens the resync dialog for this profile.
                        if (profile.unpaired || profile.rotated) {
                            ObIcon(
                                Res.Drawable.alert_circle(),
                                contentDescription = Localizer.translate(
                                    if (profile.rotated) "profile.rotated" else "profile.unpaired"
                                ),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .pressClickable(CircleShape, enabled = !syncing) { editProfile = profile }
                                    .padding(4.dp)
                                    .size(18.dp),
                                tint = c.danger,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        TagPill(
                            text = Localizer.translate(if (profile.kind == "router") "mode.local" else "mode.share"),
                        )
                        // Null when there is no active node, for example for every router profile,
                        // leaving ServerRegionLine with only the card.
                        val activeLine = activeNode?.let { n -> cfg.store.getLinkName(n) }
                        ServerRegionLine(card, activeLine)
                    }
                }
                // sync is offered only when the router lists panel bases
                val canSync = !profile.router?.panelBases.isNullOrEmpty() &&
                    (profile.kind != "router" || profile.sync != null)
                // Example: a router profile with panel bases but a null sync gives canSync false,
                // while a non-router profile with any panel base gives true. A null router or an
                // empty list always hides the button.
                if (canSync) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .pressClickable(CircleShape, enabled = !syncing && tunnelIdle) {
                                launchImport(profile.id) { cfg.syncProfile(profile.id) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only the row whose id was passed to launchImport shows the spinner. All
                        // other rows keep the icon, just dimmed.
                        if (syncingId == profile.id) {
                            ObSpinner(16.dp, c.accent)
                        } else {
                            ObIcon(
                                Res.Drawable.refresh(),
                                contentDescription = Localizer.translate("settings.sync"),
                                modifier = Modifier.size(19.dp),
                                tint = c.ink.copy(alpha = if (!syncing && tunnelIdle) 1f else 0.35f),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                }
                // The delete button only stores the profile. Nothing is removed until the confirm
                // dialog below is accepted.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .pressClickable(CircleShape, enabled = !syncing) { deleteProfile = profile },
                    contentAlignment = Alignment.Center,
                ) {
                    ObIcon(
                        Res.Drawable.power(),
                        contentDescription = Localizer.translate("settings.delete"),
                        modifier = Modifier.size(20.dp),
                        tint = c.ink2,
                    )
                }
            }
        }

    }

    // The dialog shows while editProfile is non-null. Confirming starts a sync for that profile
    // with its row spinner, and dismissing clears the selection.
    editProfile?.let { p ->
        ConfirmDialog(
            p.name,
            Localizer.translate(if (p.rotated) "profile.rotated" else "profile.unpaired"),
            Localizer.translate("settings.sync"),
            { launchImport(p.id) { cfg.syncProfile(p.id) } },
            { editProfile = null },
            false,
        )
    }

    if (importExpanded) {
        // Read here rather than inside the button lambda, because CompositionLocal values can only
        // be read during composition.
        val clipboard = LocalClipboardManager.current
        // This is remembered inside the if block, so the typed text is dropped when the sheet
        // closes and starts empty the next time it opens.
        var pendingConfig by remember { mutableStateOf("") }
        var dragging by remember { mutableStateOf(false) }
        ObSheet(
            Localizer.translate("settings.addConfig"),
            Localizer.translate("settings.addConfigDesc"),
            { importExpanded = false },
        ) {
            // The first callback toggles the drag overlay. On a drop, the sheet closes and the
            // dropped files' text goes to a single import job, as a picked file's does.
            Column(
                modifier = Modifier.fileDropTarget(
                    { dragging = it },
                    { files ->
                        importExpanded = false
                        importScope.launch {
                            val text = try {
                                withContext(Dispatchers.IO) { files.joinToString("\n") { File(it).readText() } }
                            } catch (e: IOException) {
                                null
                            }
                            importFromText(text)
                        }
                    },
                ),
            ) {
                Box {
                    SheetTextArea(
                        null,
                        pendingConfig,
                        { pendingConfig = it },
                        Localizer.translate("settings.addHint"),
                        220.dp,
                    )
                    // overlay shown while files are dragged over the sheet
                    if (dragging) {
                        // The overlay matches the text area's size, leaves out the bottom item
                        // gap, and uses the same field shape, so it covers the field exactly.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .padding(bottom = AppTheme.itemGap)
                                .clip(AppTheme.fieldShape)
                                .background(c.paper)
                                .border(1.5.dp, c.navy, AppTheme.fieldShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = Localizer.translate("settings.dropRelease"),
                                color = c.navy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // The hint and the scan button below both depend on the platform offering a log
                // source, so they always appear or vanish together.
                if (cfg.platform.logSource != null) {
                    Text(
                        text = Localizer.translate("settings.scanImportHint"),
                        modifier = Modifier.padding(bottom = AppTheme.itemGap),
                        color = c.ink2,
                        fontSize = 13.sp,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    cfg.platform.logSource?.let { source ->
                        SheetButton(Localizer.translate("settings.scanImport"), Modifier.weight(1f)) {
                            importExpanded = false
                            // The sheet closes before scanning. A null or blank scan result is
                            // reported as a failed scan by importFromText.
                            source.observeLog { importFromText(it) }
                        }
                    }
                    SheetButton(Localizer.translate("settings.pasteImport"), Modifier.weight(1f)) {
                        // typed text wins; otherwise fall back to the clipboard
                        val text = pendingConfig.ifBlank { clipboard.getText()?.text ?: "" }
                        if (text.isBlank()) {
                            // On an empty paste, the sheet stays open so the user can still type
                            // or pick a file.
                            NoticeManager.showError(Localizer.translate("settings.pasteEmpty"))
                        } else {
                            importExpanded = false
                            importFromText(text)
                        }
                    }
                    // This button appears only when the platform supplies a file picker.
                    cfg.platform.filePicker?.let { picker ->
                        SheetButton(Localizer.translate("settings.pickFile"), Modifier.weight(1f)) {
                            importExpanded = false
                            // The sheet is already closed when the picker returns, so a null
                            // result (nothing picked) ends the flow without any notice.
                            picker.pick { content ->
                                if (content != null) {
                                    launchImport { cfg.importFromText(content) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    deleteProfile?.let { p ->
        val card = cfg.store.getServerCard(p, appData)
        ConfirmDialog(
            Localizer.format("settings.deleteConfirm", "name" to (card?.name ?: p.name)),
            Localizer.translate("settings.deleteConfirmBody"),
            Localizer.translate("settings.delete"),
            { cfg.deleteProfile(p.id) },
            { deleteProfile = null },
        )
    }
}
