/*
 * Value type naming a tag and whether it is a group; equality uses both fields.
 */
package com.norletor.app.shared.ui.nodes

data class SelectedLatencyTarget(val isGroup: Boolean, val tag: String)
