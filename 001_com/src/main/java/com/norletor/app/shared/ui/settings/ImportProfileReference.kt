/*
 * Binds an importer, a coroutine scope and the scanning and message Compose states, so callers
 * pass only a URL. importProfile forwards all of them to importConfig.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.CoroutineScope

internal class ImportProfileReference(
    private val configImporter: ConfigImporter,
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val message: MutableState<String>
) {
    fun importProfile(url: String) {
        importConfig(configImporter, scope, scanning, message, url)
    }
}
