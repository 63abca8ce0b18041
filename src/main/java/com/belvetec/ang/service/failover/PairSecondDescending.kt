/*
 * Orders pairs by second value, highest first, via reversed compareValues.
 */
package com.belvetec.ang.service.failover

internal class PairSecondDescending : Comparator<Pair<Int, Double>> {
    override fun compare(o1: Pair<Int, Double>, o2: Pair<Int, Double>): Int = compareValues(o2.second, o1.second)
}
