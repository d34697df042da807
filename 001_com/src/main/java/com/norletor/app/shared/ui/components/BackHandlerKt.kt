package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable

// Nothing to handle on desktop.
@Composable
fun SystemBackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
}
