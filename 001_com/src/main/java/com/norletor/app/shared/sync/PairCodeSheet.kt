/*
 * Renders the pairing-code sheet while the importer exposes a pair state, and keeps the typed code
 * local to that state. Input is normalized on every change and submitted as soon as it is valid,
 * or through the call-to-action button. Cancel completes pairing with null. While loading, the
 * button and dismissal are disabled, and the state's error is posted to NoticeManager.
 */
package com.norletor.app.shared.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.SheetButton
import com.norletor.app.shared.ui.components.SheetFieldRow
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Bottom-sheet prompt for pairing-code input. Observes
 * [ConfigImporter.importStatus] and renders nothing while it is null.
 *
 * Validation runs through [ShareCodec.isValidCode]. A valid code is passed to
 * [ConfigImporter.completePairing]; cancelling passes `null`.
 */
@Composable
fun PairCodeSheet(sync: ConfigImporter) {
    // A null state returns before any other composable call, so nothing is rendered.
    val state = sync.importStatus.collectAsState().value ?: return
    val loading by state.loading.collectAsState()
    // Keyed on state, so each new pair state starts with an empty field.
    var input by remember(state) { mutableStateOf("") }

    // Surface importer-side errors as a toast.
    LaunchedEffect(state) {
        // Keyed on state, so the error is posted once per state object, not on every
        // recomposition.
        state.error?.let { NoticeManager.showError(it) }
    }

    fun submit() {
        if (ShareCodec.isValidCode(input)) sync.completePairing(input)
    }
    // The call-to-action is the sheet's footer, so it can show the loading state and stay disabled
    // until the code is valid.
    ObSheet(
        title = Localizer.translate("pair.title"),
        subtitle = Localizer.translate(if (state.done) "pair.syncHint" else "pair.subtitle"),
        onDismiss = { sync.completePairing(null) },
        dismissOnBack = !loading,
        footer = {
            SheetButton(
                text = Localizer.translate(if (state.done) "settings.sync" else "pair.confirm"),
                modifier = Modifier.fillMaxWidth().padding(AppTheme.paddingDefault),
                enabled = ShareCodec.isValidCode(input) && !loading,
                loading = loading,
                onClick = ::submit,
            )
        },
    ) {
        SheetFieldRow(
            label = Localizer.format("pair.label", "name" to state.key),
            value = input,
            onValueChange = { v ->
                input = ShareCodec.normalizeCode(v)
                if (ShareCodec.isValidCode(input)) submit()
            },
        )
    }
}
