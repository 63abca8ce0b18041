package com.belvetec.ang.service.failover

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Culls every candidate of [candidates] against the [active] one in parallel and
 * returns the non-null `(index, score)` results in index order.
 */
internal suspend fun ConnectionMonitor.findLiveCulled(
    candidates: List<String>,
    active: Int,
): List<Pair<Int, Double>> {
    // coroutineScope waits for every child; if one cullAt throws, the siblings are cancelled and
    // the error is rethrown.
    return coroutineScope {
        // awaitAll keeps the order of this list, so results stay in index order.
        candidates.indices.map { i ->
            async {
                cullAt(i, active)
            }
        }.awaitAll().filterNotNull()
    }
}
