/*
 * Renders two settings pieces: a row whose switch reflects a status flag, and a danger-coloured
 * card that asks for confirmation before starting device setup. Each composable keeps its own
 * remembered state and coroutine scope. That state is handed to startFlagUpdate or
 * launchDeviceSetup, which receive the holder itself rather than a copied value.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.PermissionChecker
import com.norletor.app.shared.platform.StatusProvider
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

// The login-item row and the uninstall card of the settings screen.
// Members used here that are declared elsewhere in this file:
//   fun startFlagUpdate(scope: CoroutineScope, status: StatusProvider, flag: MutableState<Boolean>, value: Boolean)
//   fun launchDeviceSetup(scope: CoroutineScope, visible: MutableState<Boolean>, permissions: PermissionChecker)
@Composable
private fun LoginItemRow(status: StatusProvider) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // Because of remember, status.isActive() is read only on first composition; later changes
    // reach the switch only through writes to this state.
    val active = remember { mutableStateOf(status.isActive()) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = Localizer.translate("settings.launchAtLogin"),
            modifier = Modifier.weight(1f),
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The switch shows active.value but does not set it on toggle; the new value goes to
        // startFlagUpdate together with the state and the scope.
        ObSwitch(
            checked = active.value,
            onCheckedChange = { value ->
                startFlagUpdate(scope, status, active, value)
            },
        )
    }
}

@Composable
private fun UninstallCard(permissions: PermissionChecker) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val confirming = remember { mutableStateOf(false) }
    // Passed to launchDeviceSetup; while true it disables the card's click handler below.
    val setupWizardVisible = remember { mutableStateOf(false) }
    // Clicks are enabled only while setupWizardVisible is false, so tapping during setup cannot
    // reopen the confirmation dialog.
    ObCard(
        modifier = Modifier.clickable(
            enabled = setupWizardVisible.value.not(),
            onClick = { confirming.value = true },
        ),
    ) {
        Text(
            text = Localizer.translate("uninstall.title"),
            color = colors.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The dialog is composed only while confirming is true; dismissing sets it back to false.
    if (confirming.value) {
        ConfirmDialog(
            title = Localizer.translate("uninstall.confirm"),
            body = Localizer.translate("uninstall.confirmBody"),
            confirmLabel = Localizer.translate("uninstall.action"),
            onConfirm = { launchDeviceSetup(scope, setupWizardVisible, permissions) },
            onDismiss = { confirming.value = false },
        )
    }
}
