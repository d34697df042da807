/*
 * Compares map entries by value with the operands swapped, so larger timestamps sort first.
 */
package com.norletor.app.desktop

/** Orders entries by timestamp, newest first. */
class DescendingTimestampComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(b.value, a.value)
}
