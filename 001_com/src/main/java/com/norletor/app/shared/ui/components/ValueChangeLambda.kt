/*
 * Adapts a plain Float callback to a suspend CoroutineScope lambda by ignoring the scope and
 * passing each value on.
 */
package com.norletor.app.shared.ui.components

import kotlinx.coroutines.CoroutineScope

private class ValueChangeLambda(
    private val onValueChange: (Float) -> Unit,
) : suspend CoroutineScope.(Float) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, value: Float) {
        onValueChange(value)
    }
}
