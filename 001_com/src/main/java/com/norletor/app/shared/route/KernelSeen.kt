/*
 * Holds a rule string with an ordered list of chain strings.
 */
package com.norletor.app.shared.route

data class KernelSeen(val rule: String, val chains: List<String>)
