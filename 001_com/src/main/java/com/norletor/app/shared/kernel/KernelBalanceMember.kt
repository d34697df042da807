/*
 * Holds one load-balance member's name, active count, health flag, state and success and failure
 * counts.
 */
package com.norletor.app.shared.kernel

data class KernelBalanceMember(
    val name: String,
    val active: Int,
    @JvmField val healthy: Boolean?,
    @JvmField val state: String,
    @JvmField val successes: Int,
    @JvmField val failures: Int,
)
