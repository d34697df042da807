/*
 * Holds a custom rule view alongside the text shown for it.
 */
package com.norletor.app.shared.ui.home

import com.norletor.app.shared.model.CustomRuleView

/**
 * One row of the custom policy table: [title] is its tab category (domain, ip, other), [subtitle]
 * the rule type label and [description] the outbound label.
 */
internal class PolicyItem(
    val item: CustomRuleView,
    val title: String,
    val subtitle: String,
    val description: String
)
