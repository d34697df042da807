/*
 * Holds a single shared lazy-item lambda that adds a medium-height spacer, so every list that uses
 * it gets the same instance instead of a new lambda each time.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norletor.app.shared.ui.theme.AppTheme

internal object LazyCardSingletons {
    val spacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(AppTheme.spacingMedium))
    }
}
