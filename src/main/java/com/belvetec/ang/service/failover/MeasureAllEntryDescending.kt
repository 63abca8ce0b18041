/*
 * Orders map entries by value, highest first, by swapping compareValues arguments.
 */
package com.belvetec.ang.service.failover

internal class MeasureAllEntryDescending : Comparator<Map.Entry<Int, Double>> {
    override fun compare(o1: Map.Entry<Int, Double>, o2: Map.Entry<Int, Double>): Int = compareValues(o2.value, o1.value)
}
