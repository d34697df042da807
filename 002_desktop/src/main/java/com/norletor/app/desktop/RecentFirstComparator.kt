/*
 * Sorts entries by descending value, so save keeps the newest markers.
 */
package com.norletor.app.desktop

class RecentFirstComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(b.value, a.value)
}
