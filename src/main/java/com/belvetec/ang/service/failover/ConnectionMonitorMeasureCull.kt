package com.belvetec.ang.service.failover

/**
 * Culls candidate [i] against the active index during measureAll.
 */
internal suspend fun ConnectionMonitor.measureCullAt(i: Int, activeIndex: Int): Pair<Int, Double>? {
    // This delegates to cullAt; findLiveCulled drops null results from the same call.
    return cullAt(i, activeIndex)
}
