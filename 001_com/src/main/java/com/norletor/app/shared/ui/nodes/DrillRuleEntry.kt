/*
 * Pairs a display name with its DrillRuleSet, holding both unchanged.
 */
package com.norletor.app.shared.ui.nodes

import com.norletor.app.shared.model.DrillRuleSet

internal class DrillRuleEntry(val name: String, val ruleSet: DrillRuleSet)
