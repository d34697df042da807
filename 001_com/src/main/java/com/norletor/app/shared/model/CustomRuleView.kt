/*
 * Holds one rule as four strings, compared field by field for equality.
 */
package com.norletor.app.shared.model

data class CustomRuleView(val type: String, val value: String, val outbound: String, val note: String)
