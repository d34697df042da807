/*
 * Wraps content so that clicks use the card indication and the Material ripple configuration is
 * provided as null.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun PlatformClickEffects(
    content: @Composable () -> Unit,
) {
    // These values apply only to content and its descendants.
    CompositionLocalProvider(
        LocalIndication provides CardIndicationFactory,
        LocalRippleConfiguration provides null,
        content = content,
    )
}
