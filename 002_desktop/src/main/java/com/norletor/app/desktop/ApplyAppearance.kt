/*
 * Applies a stored ThemeMode value through MacAppearance.apply when invoked from a coroutine.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

internal class ApplyAppearance(private val appearance: ThemeMode) {
    suspend fun invoke(scope: CoroutineScope) {
        MacAppearance.apply(appearance)
    }
}
