/*
 * Holds a custom rule view alongside the text shown for it.
 */
package com.norletor.app.shared.ui.home

import com.norletor.app.shared.model.CustomRuleView

internal class PolicyItem(
    val item: CustomRuleView,
    val title: String,
    val subtitle: String,
    val description: String
)
