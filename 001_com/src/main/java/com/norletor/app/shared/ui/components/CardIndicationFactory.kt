/*
 * Supplies an indication whose nodes draw nothing; identity equality and a constant hash make
 * every use compare as the same indication.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Indication that draws nothing.
 */
internal object CardIndicationFactory : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = CardIndicationNode()

    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = 1
}
