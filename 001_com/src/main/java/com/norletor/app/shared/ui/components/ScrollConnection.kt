/*
 * Tracks a pull-down offset in shared state: downward user drags the child leaves unused make it
 * grow, upward drags shrink it before the child scrolls, and a fling while it is positive goes to
 * onRelease.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.max

class ScrollConnection(
    private val enabled: State<Boolean>,
    private val offset: MutableFloatState,
    private val onRelease: (Float) -> Unit,
) : NestedScrollConnection {
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only user drags move the offset; flings and programmatic scrolls pass through untouched.
        if (!enabled.value || source != NestedScrollSource.UserInput) return Offset.Zero
        if (available.y >= 0f || offset.floatValue <= 0f) return Offset.Zero

        // Clamps so the offset stops at zero: with offset 30 and available -50, it consumes -30
        // and leaves -20 for the child.
        val consumed = max(available.y, -offset.floatValue)
        offset.floatValue += consumed
        return Offset(0f, consumed)
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (!enabled.value || source != NestedScrollSource.UserInput) return Offset.Zero
        if (available.y <= 0f) return Offset.Zero

        offset.floatValue += available.y
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(
        available: Velocity,
    ): Velocity {
        // Consumes the whole velocity so the child does not fling while the offset settles.
        if (offset.floatValue <= 0f) return Velocity.Zero
        onRelease(available.y)
        return available
    }
}
