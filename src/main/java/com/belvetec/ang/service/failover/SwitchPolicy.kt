package com.belvetec.ang.service.failover

/**
 * Stateful gate for speed-motivated switches. Only a clearly better node
 * triggers a move:
 *
 *  - best candidate >= 1.5x current AND >= 3 Mbit/s faster
 *  - at most 3 switches per rolling hour
 *  - at least 10 min since the last switch
 */
class SwitchPolicy(private val now: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        const val MAX_SPEED_SWITCHES_PER_HOUR = 3
        const val MIN_SPEED_SWITCH_GAP_MS = 10 * 60 * 1000L
        const val RATIO = 1.5
        const val MIN_DELTA_MBPS = 3.0
    }

    private val speedSwitches = ArrayDeque<Long>()

    fun canSpeedSwitch(): Boolean {
        val t = now()
        // The comparison is strict, so a switch exactly one hour old still counts.
        while (speedSwitches.isNotEmpty() && t - speedSwitches.first() > 60 * 60 * 1000L) {
            speedSwitches.removeFirst()
        }
        if (speedSwitches.size >= MAX_SPEED_SWITCHES_PER_HOUR) return false
        val last = speedSwitches.lastOrNull()
        return last == null || t - last >= MIN_SPEED_SWITCH_GAP_MS
    }

    // canSpeedSwitch records nothing; call this after each switch.
    fun recordSpeedSwitch() {
        speedSwitches.addLast(now())
    }

    // Both must hold: at 10 Mbit/s the bar is 15, and at 2 Mbit/s it is 5.
    fun isBetter(currentMbps: Double, bestMbps: Double): Boolean =
        bestMbps >= RATIO * currentMbps && bestMbps - currentMbps >= MIN_DELTA_MBPS
}
