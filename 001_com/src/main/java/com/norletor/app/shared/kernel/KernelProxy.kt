/*
 * Proxy state; only now and delay lack defaults, both nullable.
 */
package com.norletor.app.shared.kernel

data class KernelProxy(
    val now: String?,
    val delay: Int?,
    val type: String? = null,
    val udp: Boolean? = null,
    val loadBalance: List<KernelBalanceMember> = emptyList()
)
