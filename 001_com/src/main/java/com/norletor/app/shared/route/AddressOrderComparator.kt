/*
 * Orders resolved addresses so that IPv4 entries come before IPv6 entries.
 */
package com.norletor.app.shared.route

import java.net.Inet4Address
import java.net.InetAddress
import kotlin.comparisons.compareValues

/** Prefer IPv4 before IPv6, preserving resolver order inside the same family. */
internal class AddressOrderComparator : Comparator<InetAddress> {
    /**
     * Ties keep the resolver's order only because sortedWith is a stable sort.
     */
    override fun compare(left: InetAddress?, right: InetAddress?): Int =
        compareValues(if (left is Inet4Address) 0 else 1, if (right is Inet4Address) 0 else 1)
}
