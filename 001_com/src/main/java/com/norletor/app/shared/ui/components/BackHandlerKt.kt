package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable

// Nothing to handle on desktop.
@Composable
actual fun SystemBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) {
}
