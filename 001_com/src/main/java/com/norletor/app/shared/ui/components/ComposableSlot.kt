package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable

/**
 * 持有一段可组合内容，以便作为参数传递
 */
class ComposableSlot(
    val content: @Composable () -> Unit
)
