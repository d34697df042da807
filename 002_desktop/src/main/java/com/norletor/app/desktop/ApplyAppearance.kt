/*
 * Applies a stored Appearance value through MacAppearance.apply when invoked from a coroutine.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.core.settings.Appearance
import kotlinx.coroutines.CoroutineScope

internal class ApplyAppearance(private val appearance: Appearance) {
    suspend fun invoke(scope: CoroutineScope) {
        MacAppearance.apply(appearance)
    }
}
