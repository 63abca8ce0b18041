package com.belvetec.ang.ui

/**
 * In-memory buffer of recent payment confirmations, used to decide whether a wait
 * should resolve on a confirmation that arrived slightly before that wait started.
 *
 * How it is used: capture [position] before starting a wait, then use [isConfirmed]
 * to check for buffered confirmations newer than that position that match the
 * watched payment ids (or any confirmation, when `acceptAny` is set).
 *
 * Bounded by [capacity]; the oldest entries are dropped once it is exceeded.
 */
class PaymentConfirmations(
    private val capacity: Int = 32,
) {
    private class Entry(val seq: Long, val paymentId: String?)

    private val lock = Any()
    private val recent = ArrayDeque<Entry>()
    private var seq: Long = 0

    /** Current sequence number; capture right before starting a wait. */
    fun position(): Long = synchronized(lock) { seq }

    /** Record a seen confirmation. `paymentId` may be null; blank ids are stored as null. */
    fun record(paymentId: String?) {
        synchronized(lock) {
            // Pre-increment makes the first entry seq 1, so every entry recorded after position()
            // is strictly greater than the captured value.
            recent.addLast(Entry(++seq, paymentId?.trim()?.takeIf { it.isNotEmpty() }))
            // Dropping old entries means a wait that falls more than capacity confirmations behind
            // can no longer see its match.
            while (recent.size > capacity) recent.removeFirst()
        }
    }

    /**
     * True if a confirmation newer than [since] matches: if [acceptAny] is set,
     * any confirmation matches; otherwise its id must be one of [paymentIds].
     */
    fun isConfirmed(since: Long, paymentIds: Set<String>, acceptAny: Boolean): Boolean = synchronized(lock) {
        // Stored ids are trimmed, but paymentIds are compared exactly as given.
        recent.any { entry ->
            entry.seq > since &&
                (acceptAny || (entry.paymentId != null && paymentIds.contains(entry.paymentId)))
        }
    }
}
