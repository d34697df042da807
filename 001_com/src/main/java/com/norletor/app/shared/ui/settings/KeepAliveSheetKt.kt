/*
 * Shows a settings row with how many keep-alive steps are still undone, and a sheet listing each
 * step with a status pill and an open button. KeepAliveRow gets its count from countMissing.
 * Tapping the row shows KeepAliveSheet, whose onChanged callback bumps the row's recheck counter
 * so the count is worked out again. The sheet reads every exemption type's enabled mark and exempt
 * state into a map, and StepRow draws one step from those flags. Store and permission state are
 * read on demand and not observed, so the counters and the connection flag are what force re-reads
 * after an action.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ExemptionStore
import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.PermissionChecker2
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.alert_circle
import com.norletor.app.shared.resources.check_circle
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConnectionFlag
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme

@Composable
fun KeepAliveRow(
    exemptionStore: ExemptionStore,
    permissionChecker: PermissionChecker2?,
    showLocation: Boolean,
) {
    val colors = AppTheme.colors
    val enabled by ConnectionFlag.enabledFlow.collectAsState()
    // recheckTick carries no data; incrementing it only invalidates the remembered count below.
    var recheckTick by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf(false) }
    // The count is recomputed only when enabled, recheckTick or showLocation change, so a store
    // change that does not touch one of these keys shows up later.
    val missingCount = remember(enabled, recheckTick, showLocation) {
        countMissing(exemptionStore, permissionChecker, showLocation)
    }
    val allDone = missingCount == 0
    val tone = if (allDone) colors.success else colors.danger
    Row(
        modifier = Modifier.fillMaxWidth().clickable { open = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = Localizer.translate("keepAlive.title"),
            modifier = Modifier.weight(1f),
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = if (allDone) Localizer.translate("keepAlive.ok") else Localizer.format("keepAlive.todo", "n" to missingCount),
            color = tone,
            fontSize = 14.5.sp,
        )
        ObIcon(Res.Drawable.chevron_right(), null, Modifier.padding(start = 6.dp).size(18.dp), tone)
    }

    // The sheet stays composed while open is true, and its onDismiss is the only thing here that
    // sets open back to false.
    if (open) {
        KeepAliveSheet(
            exemptionStore = exemptionStore,
            permissionChecker = permissionChecker,
            showLocation = showLocation,
            onChanged = { recheckTick++ },
            onDismiss = { open = false },
        )
    }
}

// Counts the non-optional steps not yet done, plus the location permission when it is shown and not granted.
private fun countMissing(
    exemptionStore: ExemptionStore,
    permissionChecker: PermissionChecker2?,
    showLocation: Boolean,
): Int {
    var left = 0
    for (type in ExemptionStore.ExemptionType.entries) {
        // Types with defaultEnabled are treated as optional and never counted. For the other
        // types, the user's mark from isEnabled decides, not isExempt.
        if (type.defaultEnabled) continue
        if (exemptionStore.isEnabled(type)) continue
        left += 1
    }
    // A null permissionChecker means location is never counted, even when showLocation is true.
    if (showLocation && permissionChecker != null && permissionChecker.permissionState != LocationPermissionState.Granted) {
        left += 1
    }
    return left
}

@Composable
private fun KeepAliveSheet(
    exemptionStore: ExemptionStore,
    permissionChecker: PermissionChecker2?,
    showLocation: Boolean,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val enabled by ConnectionFlag.enabledFlow.collectAsState()
    // tick is local to the sheet. It is bumped after a mark toggle or a granted permission so that
    // state and granted are re-read.
    var tick by remember { mutableIntStateOf(0) }

    ObSheet(
        title = Localizer.translate("keepAlive.title"),
        subtitle = Localizer.translate("keepAlive.hint"),
        onDismiss = { onDismiss() },
    ) {
        // Each type maps to a pair: its enabled mark first, then its exempt state.
        val state = remember(enabled, tick) {
            ExemptionStore.ExemptionType.entries.associateWith { type ->
                exemptionStore.isEnabled(type) to exemptionStore.isExempt(type)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
            if (showLocation && permissionChecker != null) {
                val granted = remember(enabled, tick) { permissionChecker.permissionState == LocationPermissionState.Granted }
                // The location step cannot be marked by hand, so its onClick does nothing. Its
                // open button hands whenGranted a callback that refreshes both the sheet and the
                // row.
                StepRow(
                    title = Localizer.translate("keepAlive.location"),
                    hint = Localizer.translate("keepAlive.locationHint"),
                    done = granted,
                    canMark = false,
                    optional = false,
                    onClick = {},
                    onOpen = {
                        permissionChecker.whenGranted {
                            // Both counters are bumped, so the sheet re-reads permissionState and
                            // the row recounts.
                            tick++; onChanged()
                        }
                    },
                )
            }
            for (type in ExemptionStore.ExemptionType.entries) {
                // && binds tighter than ||, so every type after the first gets a divider. The
                // first type gets one only when a location row sits above it.
                if (type != ExemptionStore.ExemptionType.entries.first() || showLocation && permissionChecker != null) {
                    CardDivider()
                }
                // getValue always finds a key, because state was built from the same entries list.
                val (enabledType, grantedState) = state.getValue(type)
                // The when is exhaustive over the enum. Adding a type needs a branch here plus the
                // keepAlive.<key> and keepAlive.<key>Hint strings.
                val key = when (type) {
                    ExemptionStore.ExemptionType.Notifications -> "notif"
                    ExemptionStore.ExemptionType.Battery -> "battery"
                    ExemptionStore.ExemptionType.AlwaysOn -> "alwaysOn"
                }
                // done is the user's mark, while canMark is the store's exempt answer, so the pill
                // toggles only once the type reports exemption. onOpen calls reset without bumping
                // tick, so the row keeps its old state until another key changes.
                StepRow(
                    title = Localizer.translate("keepAlive.$key"),
                    hint = Localizer.translate("keepAlive.${key}Hint"),
                    done = enabledType,
                    canMark = grantedState,
                    optional = type.defaultEnabled,
                    onClick = {
                        exemptionStore.setEnabled(type, !enabledType)
                        tick++
                        onChanged()
                    },
                    onOpen = { exemptionStore.reset(type) },
                )
            }
        }
    }
}

/**
 * Draws a title with a status pill, a hint line, and a full-width open button. The pill reports
 * the state; the button calls onOpen.
 */
@Composable
private fun StepRow(
    title: String,
    hint: String,
    done: Boolean,
    canMark: Boolean,
    optional: Boolean,
    onClick: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = AppTheme.colors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The clickable modifier is added only when canMark is true. Otherwise the pill is a
            // plain label and onClick never fires.
            Row(
                modifier = Modifier
                    .clip(AppTheme.pillShape)
                    .background(if (done) colors.successSoft else colors.paper3)
                    .then(if (canMark) Modifier.clickable { onClick() } else Modifier)
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is left out only for an optional step that is neither done nor
                // markable. In that case only the optional text shows.
                if (done || canMark || !optional) {
                    ObIcon(if (done) Res.Drawable.check_circle() else Res.Drawable.alert_circle(), null, Modifier.padding(end = 4.dp).size(13.dp), if (done) colors.success else colors.ink3)
                }
                Text(
                    text = when {
                        done -> Localizer.translate("keepAlive.done")
                        canMark -> Localizer.translate("keepAlive.markDone")
                        optional -> Localizer.translate("keepAlive.optional")
                        else -> Localizer.translate("keepAlive.pending")
                    },
                    color = if (done) colors.success else colors.ink3,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(text = hint, color = colors.ink3, fontSize = 12.sp)
        // The open button always calls onOpen, whatever done or canMark say.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pressClickable(AppTheme.pillShape) { onOpen() }
                .background(colors.navyFill)
                .height(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = Localizer.translate("keepAlive.open"), color = colors.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
