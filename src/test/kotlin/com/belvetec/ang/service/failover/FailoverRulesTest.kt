/*
 * Tests three failover helpers against a fake clock: each helper gets a lambda that reads the
 * mutable `now`, so moving `now` forward between calls acts as time passing. SwitchPolicy is
 * checked for its speed margin and its switch limits, ThroughputWatch for its drop detection, and
 * SpeedBook with SpeedBookStore for per-network readings, their ageing and their persistence.
 */
package com.belvetec.ang.service.failover

import com.belvetec.ang.AppTest
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FailoverRulesTest : AppTest() {
    /**
     * Fake time in milliseconds. The tests only ever move it forward.
     */
    private var now = 1_000_000_000L
    private val minute = 60_000L

    @Test
    fun aSpeedSwitchNeedsAClearlyBetterServerAndRespectsItsGapAndHourlyLimit() {
        val policy = SwitchPolicy { now }
        assertTrue(policy.isBetter(10.0, 15.0))
        // 15.0 is exactly 1.5 × 10.0 and passes, while 14.9 does not, so the ratio bound is
        // inclusive.
        assertFalse(policy.isBetter(10.0, 14.9))
        // 1.5 times but less than 3 Mbit/s faster.
        assertFalse(policy.isBetter(2.0, 4.9))

        policy.recordSpeedSwitch()
        now += 9 * minute
        // Nine minutes after a switch is too soon, and ten minutes (checked next) is enough.
        assertFalse(policy.canSpeedSwitch())
        now += minute
        assertTrue(policy.canSpeedSwitch())
        policy.recordSpeedSwitch()
        now += 10 * minute
        policy.recordSpeedSwitch()
        now += 10 * minute
        // Three within the hour.
        assertFalse(policy.canSpeedSwitch())
        now += 31 * minute
        // This is minute 61. The minute-0 switch has left the hour window, and the last switch was
        // 41 minutes ago.
        assertTrue(policy.canSpeedSwitch())
    }

    @Test
    fun aDropTriggersOnceWhenDownloadingStaysBelowHalfTheBaselineForTenSeconds() {
        val watch = ThroughputWatch { now }
        // 40 Mbit/s baseline; 1 MB every 2 s is 4 Mbit/s of real downloading.
        fun tick(bytes: Long, baseline: Double? = 40.0): Boolean {
            now += 2_000
            return watch.sample(bytes, 2_000, baseline)
        }
        assertFalse(tick(1_000_000, baseline = null))
        // With a null baseline nothing is compared. These five low samples span 8 s, so no trigger
        // yet.
        repeat(5) { assertFalse(tick(1_000_000)) }
        // An idle tick (browsing) restarts the run.
        assertFalse(tick(1_000))
        repeat(5) { assertFalse(tick(1_000_000)) }
        // The sixth low sample after the reset is 10 s after the first one, so the drop fires.
        assertTrue(tick(1_000_000))
        // Then quiet for three minutes.
        repeat(10) { assertFalse(tick(1_000_000)) }
        // At the baseline's pace there is no drop.
        now += 3 * minute
        // 10 MB every 2 s is 40 Mbit/s, which equals the baseline.
        repeat(10) { assertFalse(tick(10_000_000)) }
    }

    @Test
    fun theSpeedBookKeepsOnlyKnownNetworksAndTrustsReadingsByTheirAge() {
        val book = SpeedBook(now = { now })
        val key = book.networkKey("wifi", "203.0.113.7")
        // Only the first two octets of the public address are kept in the key.
        assertEquals("wifi|203.0", key)
        book.recordSweep(book.networkKey("wifi", null), mapOf("A" to 10.0))
        book.recordSweep(key, mapOf("A" to 0.0, "B" to 0.0))
        // Neither a sweep without an address nor a sweep of all-zero readings was stored.
        assertTrue(book.snapshot().isEmpty())

        book.recordSweep(key, mapOf("A" to 10.0, "B" to 20.0))
        now += 20 * minute
        book.record(key, "A", 12.0)
        assertTrue(book.canReuse(key, listOf("A", "B")))
        now += 11 * minute
        // B's reading is now 31 minutes old, where at 20 minutes it still allowed reuse.
        assertFalse(book.canReuse(key, listOf("A", "B")))
        assertEquals("B" to 20.0, book.best(key, listOf("A", "B")))
        now += 335 * minute
        // B's reading is past six hours, A's is not.
        assertEquals("A" to 12.0, book.best(key, listOf("A", "B")))
        now += 7 * 24 * 60 * minute
        book.evictStale()
        // With an unlimited age, a null result shows the entries were removed, not just too old.
        assertNull(book.best(key, listOf("A", "B"), Long.MAX_VALUE))
        assertTrue(SpeedBook.fromJson("{not json").snapshot().isEmpty())
    }

    @Test
    fun bestFirstTrustsTheRememberedFastestOnlyOnTheSameKindOfNetwork() {
        val book = SpeedBook()
        book.recordSweep("cell|10.1", mapOf("A" to 5.0, "B" to 30.0))
        SpeedBookStore.save(book)
        SpeedBookStore.saveLastNetKey("cell|10.1")
        val names = mapOf("g1" to "A", "g2" to "B")

        // "cell" matches the saved last key "cell|10.1", so g2 (B at 30.0) moves ahead of g1 (A at
        // 5.0).
        assertEquals(listOf("g2", "g1"), SpeedBookStore.bestFirst(listOf("g1", "g2"), "cell", names::getValue))
        assertEquals(listOf("g1", "g2"), SpeedBookStore.bestFirst(listOf("g1", "g2"), "wifi", names::getValue))
        // An unknown public address is never remembered as the network.
        SpeedBookStore.saveLastNetKey("wifi|?")
        assertEquals("cell|10.1", MmkvManager.decodeSettingsString("pref_last_net_key"))
    }
}
