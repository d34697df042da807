/*
 * Private layout helpers that lay items out in full-width rows with padding for short rows, and
 * draw a faint horizontal divider.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Lays out one grid row: each item is drawn by the caller's content lambda, spaced by the theme's
 * medium spacing and aligned to the top.
 */
@Suppress("LongParameterList")
@Composable
private fun <T> GridRow(
    list: List<T>,
    content: @Composable RowScope.(T) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        verticalAlignment = Alignment.Top
    ) {
        list.forEach { item ->
            content(item)
        }
        // Fill the remaining columns so a short row keeps the two-column widths
        repeat(2 - list.size) {
            // With one item, one weighted spacer takes the second slot; with two or more, repeat
            // gets zero or a negative count and adds nothing.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun Divider() {
    // A full-width, one-dp line in the theme divider colour at ten percent alpha.
    Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.colors().divider.copy(alpha = 0.1f)))
}
