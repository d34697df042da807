/*
 * Lazy list item that renders the policy card by passing its client bundle and routing profile
 * straight through; it keeps no state of its own.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.RoutingProfile

/** Lazy item showing the policy card of a client bundle. */
internal class ClientBundleItem(
    private val bundle: ClientBundle,
    private val routingProfile: RoutingProfile,
) {
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        CustomPolicyCard(bundle, routingProfile)
    }
    
}
