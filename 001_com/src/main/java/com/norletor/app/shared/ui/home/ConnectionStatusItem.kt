/*
 * Lazy list item whose render method draws the traffic card, passing along only the importer it
 * was built with.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norletor.app.shared.sync.ConfigImporter

private class ConnectionStatusItem(private val importer: ConfigImporter) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        drawTrafficCard(importer = importer)
    }
    
}
