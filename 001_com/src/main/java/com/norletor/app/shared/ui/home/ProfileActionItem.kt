/*
 * Lazy list item that draws the router configuration entries for one profile, handing the importer
 * and that profile to drawRouterConfigs.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.sync.ConfigImporter

private class ProfileActionItem(private val importer: ConfigImporter, private val profile: Profile) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        drawRouterConfigs(importer, profile)
    }
}
