/*
 * Animates the shared float from its current value to zero, starting at the given velocity with
 * snapPullSpring and writing every frame back to the state; invoke suspends until the animation
 * ends.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

private class AnimateFloatLambda(
    private val velocity: Float,
    private val state: MutableFloatState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        animate(
            initialValue = state.floatValue,
            targetValue = 0f,
            initialVelocity = velocity,
            animationSpec = snapPullSpring,
        ) { value, _ ->
            state.floatValue = value
        }
    }
}
