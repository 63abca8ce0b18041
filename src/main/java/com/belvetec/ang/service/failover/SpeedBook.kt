package com.belvetec.ang.service.failover

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * SpeedBook - remembers how fast each proxy was, *per network*.
 *
 * A measurement means nothing on a different connection, so every entry is filed under a network key.
 * The network key only has to be stable and cheap, not precise: type plus the first two octets of the
 * public IP. That coarse bit is enough to tell two networks apart.
 *
 * Pure logic with the time injected, so the reuse windows and best-first ordering do not depend on
 * Android or the clock.
 */
class SpeedBook(
    private val store: MutableMap<String, MutableMap<String, Entry>> = mutableMapOf(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    data class Entry(val mbps: Double, val timeMs: Long)

    /**
     * Builds the network key. [publicIp] may be null; the key then ends in "|?", which marks it as
     * unknown.
     */
    fun networkKey(type: String, publicIp: String?): String {
        /**
         * Only the first two dot-separated parts of the trimmed IP are kept. A string without dots
         * is kept whole, and a null, empty or blank IP gives the unknown "|?" key.
         */
        val octets = publicIp?.trim()?.takeIf { it.isNotEmpty() }?.split(".")?.take(2)?.joinToString(".")
        return if (octets.isNullOrBlank()) "$type|?" else "$type|$octets"
    }

    // A key with no IP is too coarse to distinguish networks, so nothing is recorded or trusted against it.
    private fun isUnknown(key: String): Boolean = key.endsWith("|?")

    /** Records one server's measured speed on this network, replacing any older reading for the same server. */
    fun record(key: String, server: String, mbps: Double) {
        if (isUnknown(key)) return
        val inner = store.getOrPut(key) { mutableMapOf() }
        // The timestamp is taken when the reading is stored, so freshness counts from this call.
        inner[server] = Entry(mbps, now())
    }

    /**
     * Records a whole sweep's readings, provided at least one of them is positive.
     */
    fun recordSweep(key: String, results: Map<String, Double>) {
        if (isUnknown(key) || results.isEmpty()) return
        // Once any reading is positive, every reading of the sweep is written, zeros included, so
        // a zero replaces an older positive entry for that server.
        if (results.values.none { it > 0.0 }) return // nothing usable, so do not even write an empty record
        for ((server, mbps) in results) {
            record(key, server, mbps)
        }
    }

    /**
     * The fastest fresh entry on this network among [candidates], or null when nothing is worth remembering
     * (unknown network or nothing fresh). Stale entries are ignored rather than deleted.
     */
    fun best(key: String, candidates: Collection<String>, maxAgeMs: Long = FRESH_FOR_START_MS): Pair<String, Double>? {
        val inner = store[key] ?: return null
        // An age of exactly maxAgeMs still counts as fresh. A reading stamped later than now has a
        // negative age and counts as fresh too. Among equal speeds, maxByOrNull keeps the first
        // candidate in iteration order.
        val t = now()
        return candidates
            .mapNotNull { server -> inner[server]?.takeIf { t - it.timeMs <= maxAgeMs }?.let { server to it.mbps } }
            .maxByOrNull { it.second }
    }

    /** The fresh reading of one specific server, or null. */
    fun mbpsOf(key: String, server: String, maxAgeMs: Long = FRESH_FOR_START_MS): Double? {
        val inner = store[key] ?: return null
        val e = inner[server] ?: return null
        return if (now() - e.timeMs <= maxAgeMs) e.mbps else null
    }

    /**
     * True when every candidate on this network has a measurement young enough to skip the sweep (30 min).
     * An empty candidate set is false: there is nothing to reuse.
     */
    fun canReuse(key: String, candidates: Collection<String>): Boolean {
        if (candidates.isEmpty()) return false
        val inner = store[key] ?: return false
        val t = now()
        return candidates.all { server ->
            val e = inner[server]
            // This is the same freshness test as best(), but with the 30-minute window. One
            // missing or older reading makes the whole set non-reusable.
            e != null && t - e.timeMs <= REUSE_WINDOW_MS
        }
    }

    /** Drops whole networks whose every entry is past the 7-day retention. */
    fun evictStale() {
        val t = now()
        // A network is kept whole while any one entry is younger than 7 days. An empty inner map
        // is dropped, since all() is true on empty. Keys are collected into a list first, so the
        // map is not changed while it is being iterated.
        store.entries
            .filter { (_, inner) -> inner.values.all { t - it.timeMs > EVICT_AFTER_MS } }
            .map { it.key }
            .forEach { store.remove(it) }
    }

    /** A copy of the whole book. */
    fun snapshot(): Map<String, Map<String, Entry>> =
        store.mapValues { (_, inner) -> inner.toMap() }

    fun toJson(): String = Gson().toJson(store)

    // Windows in ms: 6 h = 21,600,000; 30 min = 1,800,000; 7 days = 604,800,000.
    companion object {
        /** How long a reading is trusted for picking the best proxy at start. */
        const val FRESH_FOR_START_MS = 6 * 60 * 60 * 1000L
        /** Reuse the whole book without a new sweep on an unchanged network. */
        const val REUSE_WINDOW_MS = 30 * 60 * 1000L
        /** Drop entries older than this. */
        const val EVICT_AFTER_MS = 7 * 24 * 60 * 60 * 1000L
        /** Suffix of a network key whose public IP is unknown. */
        const val UNKNOWN_SUFFIX = "|?"

        fun fromJson(json: String?, now: () -> Long = { System.currentTimeMillis() }): SpeedBook {
            if (json.isNullOrBlank()) return SpeedBook(now = now)
            return try {
                // The TypeToken keeps the nested generic types that erasure would lose, so values
                // come back as Entry.
                val type = object : TypeToken<MutableMap<String, MutableMap<String, Entry>>>() {}.type
                // Gson returns null for the JSON literal "null"; that becomes an empty book.
                SpeedBook(Gson().fromJson(json, type) ?: mutableMapOf(), now)
            } catch (_: Exception) {
                // A corrupted book is not worth crashing for; start empty, it rebuilds itself.
                SpeedBook(now = now)
            }
        }
    }
}
