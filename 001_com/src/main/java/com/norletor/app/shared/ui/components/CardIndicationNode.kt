package com.norletor.app.shared.ui.components

import androidx.compose.ui.Modifier

/**
 * Empty indication node without any drawing.
 */
class CardIndicationNode internal constructor() : Modifier.Node()
