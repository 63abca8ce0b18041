package com.belvetec.ang.service.failover

import android.util.Log
import com.belvetec.ang.handler.MmkvManager

/**
 * Loads and saves the SpeedBook and the network the books were last built for.
 */
object SpeedBookStore {

    fun load(): SpeedBook {
        val book = SpeedBook.fromJson(MmkvManager.decodeSettingsString("pref_speed_book"))
        // Stale networks leave only this loaded copy; storage changes on the next save().
        book.evictStale()
        return book
    }

    fun save(book: SpeedBook) {
        MmkvManager.encodeSettings("pref_speed_book", book.toJson())
    }

    fun lastNetKey(): String? = MmkvManager.decodeSettingsString("pref_last_net_key")?.takeIf { it.isNotBlank() }

    /**
     * Remembers the network the book is now valid for. Coarse keys are never stored - they cannot tell
     * two networks apart, so they must never count as "the same network" later.
     */
    fun saveLastNetKey(key: String) {
        // This matches the "|?" suffix that SpeedBook.networkKey gives an unknown IP.
        if (key.endsWith("|?")) return
        MmkvManager.encodeSettings("pref_last_net_key", key)
    }

    /**
     * Orders [candidates] so that the fastest server remembered for the last network comes first, as long
     * as the network type has not changed. Otherwise the candidates are returned as they are.
     */
    fun bestFirst(candidates: List<String>, currentType: String, nameOf: (String) -> String): List<String> {
        val net = lastNetKey() ?: run {
            Log.i("com.example.app", "Best-first: no remembered network yet")
            return candidates
        }
        // A remembered network on a different transport cannot be trusted.
        val remembered = net.substringBefore('|')
        if (remembered != currentType) {
            Log.i("com.example.app", "Best-first: network is $currentType, remembered $net - not trusting it")
            return candidates
        }

        // The book is keyed by server name. If two ids share a name, the later id wins.
        val idByName = candidates.associateBy(nameOf)
        // The stored book is read and evicted again on every call.
        val best = load().best(net, idByName.keys)?.first ?: run {
            Log.i("com.example.app", "Best-first: no fresh measurement for $net")
            return candidates
        }
        val id = idByName[best] ?: return candidates
        Log.i("com.example.app", "Best-first: $best is fastest known on $net")
        // The fastest server moves to the front, and the rest keep their order.
        return listOf(id) + candidates.filter { it != id }
    }
}
