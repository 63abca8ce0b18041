package com.belvetec.ang.service.failover

/**
 * Watchdog for a node that carries real traffic at a fraction of its
 * measured speed.
 *
 * Instead of probing, it watches live downlink counters and compares them
 * against the node's own measured baseline. The caller feeds [sample] once
 * per stats tick and acts on the `true` return.
 */
class ThroughputWatch(private val now: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        /** Below this downlink rate the user is browsing/idle, not
         *  downloading — the sample says nothing about the node. */
        const val DOWNLOADING_BYTES_PER_SEC = 16_384L
        /** The degradation must hold for this long before a trigger. */
        const val SUSTAIN_MS = 10_000L
        /** Rate over the sustain window must stay below this fraction of
         *  the baseline to count as degraded. */
        const val LOW_RATIO = 0.5
        /** After a trigger (or a baseline change / switch) the watchdog is
         *  quiet this long. */
        const val QUIET_MS = 3 * 60_000L
    }

    private var quietUntilMs: Long = 0
    private var downloadingSinceMs: Long? = null
    private var windowStartMs: Long = 0
    private var windowBytes: Long = 0

    /**
     * Feed one stats-tick sample. Returns true exactly when the sustained
     * rate fell below the threshold.
     */
    fun sample(downlinkBytes: Long, intervalMs: Long, baselineMbps: Double?): Boolean {
        val now = now()
        // With no usable baseline, or while still quiet, any run in progress is dropped.
        if (baselineMbps == null || baselineMbps <= 0 || now < quietUntilMs) {
            resetRun()
            return false
        }
        // Bytes per second: 32,768 bytes in 1,000 ms is 32,768 B/s, a downloading tick. An
        // intervalMs of 0 counts as idle.
        val rate = if (intervalMs > 0) downlinkBytes * 1000.0 / intervalMs else 0.0
        // One idle tick restarts the run, so the 10 s must be continuous downloading.
        if (rate < DOWNLOADING_BYTES_PER_SEC) {
            resetRun()
            return false
        }
        if (downloadingSinceMs == null) {
            downloadingSinceMs = now
            windowStartMs = now
            windowBytes = 0
        }
        windowBytes += downlinkBytes
        if (now - (downloadingSinceMs ?: now) < SUSTAIN_MS) return false
        val elapsedSec = (now - windowStartMs) / 1000.0
        val windowMbps = if (elapsedSec > 0) windowBytes * 8.0 / elapsedSec / 1e6 else 0.0
        // E.g. with a 40 Mbit/s baseline, the window must average under 20 Mbit/s after at least
        // 10 s.
        if (windowMbps < baselineMbps * LOW_RATIO) {
            // The quiet period makes one slow spell yield one trigger, not one per tick.
            quietUntilMs = now + QUIET_MS
            resetRun()
            return true
        }
        return false
    }

    /** A new baseline arrived — settle before comparing against it. */
    fun markBaselineChanged() {
        quietUntilMs = now() + QUIET_MS
        resetRun()
    }

    /** A connection was just switched — don't judge it on its first
     *  seconds. */
    fun markSwitched() {
        quietUntilMs = now() + QUIET_MS
        resetRun()
    }

    private fun resetRun() {
        downloadingSinceMs = null
        windowStartMs = 0
        windowBytes = 0
    }
}
