/*
 * Keeps a proxy tunnel on a working, fast server by watching the active candidate and switching
 * the host's core to another one when it stops answering or slows down. After start, a probe loop
 * checks reachability, and probes less often once the device has not been interactive for a
 * minute. A throughput sampler feeds downlink byte counts to a ThroughputWatch and triggers a
 * speed recheck when it reports a drop. Every selection, recheck and switch runs under the single
 * `busy` mutex, so only one sweep or core switch happens at a time; network changes and list
 * updates use tryLock and skip or retry instead of waiting. Sweep results are stored per network
 * in a persisted SpeedBook, which can be reused on connect or network change.
 */
package com.belvetec.ang.service.failover

import android.os.Process
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "com.example.tunnel"

class ConnectionMonitor(private val host: FailoverHost) {

    /**
     * The monitor reads candidates, ports and state through this host and switches through
     * switchCore; it writes activeIndex back only after switchCore returns true, and clamps it
     * into range before each use.
     */
    interface FailoverHost {
        val socksPort: Int
        val candidates: List<String>
        var activeIndex: Int
        fun nameOf(guid: String): String
        fun networkType(): String
        fun isServiceActive(): Boolean
        fun isDeviceInteractive(): Boolean
        fun proxyDownlinkBytes(): Long
        /**
         * A null port makes cullAt return null and measureAt return 0.0, so that candidate drops
         * out of cull results.
         */
        fun probePortFor(index: Int): Int?
        fun switchCore(guid: String): Boolean
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others; once shutdown cancels this
     * scope, later launches from start never run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val busy = Mutex()
    private val probeIntervalMs = 10_000L
    private val afterConnectDelayMs = 3_000L
    private val confirmDelayMs = 2_000L
    private val activeWindowMs = 60_000L
    private val idleProbeIntervalMs = 60_000L
    private val samplePeriodMs = 2_000L
    private val settleAfterSwitchMs = 5_000L
    private val finalistCount = 4
    /**
     * Indexed by deadBackoffStep and clamped to the last entry: steps 0, 1, 2, 3 wait 60, 120, 300
     * and 600 s, and every later step waits 600 s again.
     */
    private val deadBackoffsMs = longArrayOf(60_000L, 120_000L, 300_000L, 600_000L)

    private val switchPolicy = SwitchPolicy()
    private val watch = ThroughputWatch()
    /**
     * Loaded on first use, so nothing is read from storage unless a selection or list update needs
     * it.
     */
    private val book: SpeedBook by lazy { SpeedBookStore.load() }

    @Volatile private var job: Job? = null
    @Volatile private var sampler: Job? = null
    @Volatile private var lastNetSig: String? = null
    @Volatile private var netJob: Job? = null

    /**
     * Reference speed of the active server; null means unknown, which makes recheckSpeedLocked
     * return at once.
     */
    @Volatile private var baselineMbps: Double? = null
    /**
     * These counters only feed the usage log; the byte totals are fixed per-request estimates, not
     * measured traffic.
     */
    private var deadBackoffStep = 0
    private var measureRequests = 0
    private var measureBytes = 0L
    private var fullSweeps = 0
    private var speedSwitches = 0
    private var deadSwitches = 0
    private var coreSwaps = 0
    private val usageEveryMs = 60 * 60_000L
    @Volatile private var usageJob: Job? = null
    private val startedAt = System.currentTimeMillis()

    /**
     * Needs at least two candidates, and does nothing while the probe loop is still active;
     * recording the network type here gives onNetworkSignature something to compare its first call
     * against.
     */
    fun start() {
        if (host.candidates.size < 2) {
            Log.i(TAG, "Failover monitor not started (candidates=${host.candidates.size})")
            return
        }
        if (job?.isActive == true) return
        Log.i(TAG, "Failover monitor starting, candidates=${host.candidates.size}, probe active/idle=${probeIntervalMs}/${idleProbeIntervalMs}ms")
        lastNetSig = host.networkType()
        job = scope.launch { loop() }
        sampler = scope.launch { throughputLoop() }
        // A loop that ended on its own leaves its usage job running; it is replaced, not doubled.
        usageJob?.cancel()
        usageJob = scope.launch { while (isActive) { delay(usageEveryMs); logUsage() } }
    }

    /**
     * Cancels the jobs but keeps the scope, so start can run again afterwards.
     */
    fun stop() {
        job?.cancel()
        job = null
        sampler?.cancel()
        sampler = null
        usageJob?.cancel()
        usageJob = null
        netJob?.cancel()
        netJob = null
    }

    /**
     * Usage is logged before cancelling, and cancelling the scope means this monitor cannot be
     * started again.
     */
    fun shutdown() {
        logUsage()
        stop()
        scope.cancel()
    }

    /**
     * Runs one selection a few seconds after connect, then wakes every probeIntervalMs until the
     * service stops; runCatching keeps a throwing tick or selection from ending the loop.
     */
    private suspend fun loop() {
        delay(afterConnectDelayMs)
        busy.withLock { runCatching { selectBestLocked("connect") } }
        var lastProbeAt = 0L
        var lastActivity = now()
        while (scope.isActive && host.isServiceActive()) {
            if (host.isDeviceInteractive()) lastActivity = now()
            // After a minute without user activity, probe less often
            val screenOff = now() - lastActivity >= activeWindowMs
            val interval = if (screenOff) idleProbeIntervalMs else probeIntervalMs
            if (now() - lastProbeAt >= interval) {
                if (screenOff) Log.i(TAG, "Failover: screen off, slow probe (${idleProbeIntervalMs}ms)")
                busy.withLock { runCatching { tick() } }
                lastProbeAt = now()
            }
            // Waking every 10 s even in slow mode lets the loop return to the short interval soon
            // after the device becomes interactive again.
            delay(probeIntervalMs)
        }
        Log.i(TAG, "Failover monitor loop ended")
    }

    private fun now(): Long = System.currentTimeMillis()

    /**
     * A switch needs the server probe to fail twice, 2 s apart, with direct internet working both
     * times; if the phone itself is offline, the server is not blamed.
     */
    private suspend fun tick() {
        if (ReachabilityProbe.serverAlive(host.socksPort)) return
        if (!ReachabilityProbe.directInternetAlive()) {
            Log.i(TAG, "Failover: no phone internet, not switching")
            return
        }
        Log.i(TAG, "Failover: server probe failed, confirming before switch")
        delay(confirmDelayMs)
        if (ReachabilityProbe.serverAlive(host.socksPort)) {
            Log.i(TAG, "Failover: server recovered on confirm, not switching")
            return
        }
        if (!ReachabilityProbe.directInternetAlive()) {
            Log.i(TAG, "Failover: no phone internet on confirm, not switching")
            return
        }
        Log.i(TAG, "Failover: server confirmed down, phone online -> switching")
        findLiveAndSwitch()
    }

    /**
     * The active candidate is reached through the main SOCKS port, the others through their own
     * probe ports.
     */
    private fun portFor(index: Int, activeIndex: Int): Int? =
        if (index == activeIndex) host.socksPort else host.probePortFor(index)

    suspend fun cullAt(index: Int, activeIndex: Int): Pair<Int, Double>? =
        portFor(index, activeIndex)?.let { index to SpeedMeasure.cull(it) }

    private suspend fun measureAt(index: Int, activeIndex: Int): Double =
        portFor(index, activeIndex)?.let { SpeedMeasure.measure(it) } ?: 0.0

    /**
     * All candidates, the active one included, are culled concurrently; the switch target is the
     * fastest non-active candidate with a positive cull result. The backoff delay below runs while
     * the caller still holds busy, so rechecks and other selections are skipped or wait during it.
     */
    private suspend fun findLiveAndSwitch(): Boolean {
        val candidates = host.candidates
        if (candidates.size < 2) return false
        val activeIdx = host.activeIndex.coerceIn(0, candidates.size - 1)
        val results = coroutineScope {
            candidates.indices.map { async { cullAt(it, activeIdx) } }.awaitAll().filterNotNull()
        }
        countCull(results.size)
        val alive = results
            .filter { it.first != activeIdx && it.second > 0 }
            .sortedByDescending { it.second }

        if (alive.isEmpty()) {
            val wait = deadBackoffsMs[deadBackoffStep.coerceIn(0, deadBackoffsMs.size - 1)]
            deadBackoffStep++
            Log.w(TAG, "Failover: no server answers, staying on ${host.nameOf(candidates[activeIdx])}, next try in ${wait / 1000}s")
            delay(wait)
            return false
        }
        // Any live server found resets the backoff, so the next outage starts again at 60 s.
        deadBackoffStep = 0

        val targetIdx = alive.first().first
        Log.i(TAG, "Failover: ${host.nameOf(candidates[activeIdx])} dead -> ${host.nameOf(candidates[targetIdx])} (${fmt(alive.first().second)} Mbit/s cull)")
        // After a switch, the baseline is cleared, then the new core gets 5 s to settle before a
        // full selection that may move on to a faster server; errors in that selection are
        // swallowed.
        if (host.switchCore(candidates[targetIdx])) {
            host.activeIndex = targetIdx
            deadSwitches++
            coreSwaps++
            baselineMbps = null
            watch.markSwitched()
            delay(settleAfterSwitchMs)
            runCatching { selectBestLocked("after-dead") }
            return true
        }
        return false
    }

    /**
     * Counts 65,536 bytes per cull, so 5 culls add 327,680 bytes to the estimate.
     */
    private fun countCull(n: Int) {
        measureRequests += n
        measureBytes += n * 65_536L
    }

    /**
     * Returns Mbit/s by candidate index; finalists get a full measurement and the rest keep their
     * cull figure, so the map mixes both kinds of result.
     */
    private suspend fun measureAll(activeIndex: Int): Map<Int, Double> {
        val results = coroutineScope {
            val culls = host.candidates.indices.map { async { cullAt(it, activeIndex) } }
            culls.awaitAll().filterNotNull()
        }.toMap()
        countCull(results.size)
        val mbps = HashMap(results)

        // Only the fastest culled servers plus the active one get a full measurement
        val finalists = linkedSetOf<Int>()
        results.entries
            .filter { it.value > 0.0 }
            .sortedByDescending { it.value }
            .take(finalistCount)
            .forEach { finalists.add(it.key) }
        finalists.add(activeIndex)

        for (idx in finalists) {
            mbps[idx] = measureAt(idx, activeIndex)
            measureRequests++
            measureBytes += 1_500_000L
        }
        fullSweeps++
        return mbps
    }

    /**
     * reason is one of "connect", "network", "speed", "after-dead" or "subscription". Only the
     * first two may reuse stored results, read with no age limit and defaulting to 0.0; a sweep
     * that is all zeros is discarded without saving.
     */
    private suspend fun selectBestLocked(reason: String) {
        val candidates = host.candidates
        if (candidates.size < 2) return

        val type = host.networkType()
        if (type == "offline") return

        if (!ReachabilityProbe.directInternetAlive()) {
            Log.i(TAG, "Failover select ($reason): no phone internet, skipping")
            return
        }

        val names = candidates.map { host.nameOf(it) }
        val key = book.networkKey(type, ReachabilityProbe.publicIp())
        val active = host.activeIndex.coerceIn(0, candidates.size - 1)

        val mbps: Map<String, Double>
        if ((reason == "connect" || reason == "network") && book.canReuse(key, names)) {
            mbps = names.associateWith { book.mbpsOf(key, it, Long.MAX_VALUE) ?: 0.0 }
            Log.i(TAG, "Failover select ($reason): reusing measurement for $key")
        } else {
            val results = measureAll(active)
            mbps = results.mapKeys { (idx, _) -> names[idx] }
            if (!mbps.values.any { it > 0.0 }) {
                Log.w(TAG, "Failover select ($reason): all measurements 0, ignoring")
                watch.markBaselineChanged()
                return
            }
            book.recordSweep(key, mbps)
            SpeedBookStore.save(book)
            SpeedBookStore.saveLastNetKey(key)
        }

        Log.i(TAG, "Failover select ($reason) on $key, Mbit/s: ${mbps.entries.sortedByDescending { it.value }.joinToString { "${it.key} ${fmt(it.value)}" }}")

        val current = names[active]
        val currentMbps = mbps[current] ?: 0.0
        val best = mbps.maxByOrNull { it.value }
        // A zero speed for the current server leaves the baseline null, which turns off the speed
        // recheck until a later selection sets it again.
        baselineMbps = if (currentMbps > 0.0) currentMbps else null

        // isBetter decides whether the gain justifies a switch; only speed-triggered selections
        // are also held back by the switch rate limit.
        if (best != null && best.key != current && switchPolicy.isBetter(currentMbps, best.value)) {
            if (reason == "speed" && !switchPolicy.canSpeedSwitch()) {
                Log.i(TAG, "Failover: faster server found but speed-switch rate-limited")
            } else {
                // Names map back to the first candidate with that name.
                val bestIdx = names.indexOf(best.key)
                Log.i(TAG, "Failover: $current (${fmt(currentMbps)}) -> ${best.key} (${fmt(best.value)} Mbit/s)")
                if (bestIdx >= 0 && host.switchCore(candidates[bestIdx])) {
                    host.activeIndex = bestIdx
                    coreSwaps++
                    if (reason == "speed") {
                        speedSwitches++
                        switchPolicy.recordSpeedSwitch()
                    }
                    baselineMbps = best.value
                    watch.markSwitched()
                    return
                }
            }
        }
        // Reached whenever no switch happened, including when switchCore returned false.
        watch.markBaselineChanged()
    }

    private fun effectiveBaseline(): Double? = baselineMbps

    private suspend fun throughputLoop() {
        // This first reading is discarded.
        host.proxyDownlinkBytes()
        var prevTime = now()
        while (scope.isActive && host.isServiceActive()) {
            delay(samplePeriodMs)
            val nowT = now()
            val curBytes = host.proxyDownlinkBytes()
            // While busy is held, sample is not called at all, so time spent on a sweep or switch
            // is never fed to the watch.
            val dropped = !busy.isLocked &&
                watch.sample(curBytes, nowT - prevTime, effectiveBaseline())
            prevTime = nowT
            if (dropped) {
                // The recheck runs in its own coroutine so sampling continues; tryLock drops the
                // recheck if another task already holds the lock.
                scope.launch {
                    if (busy.tryLock()) {
                        try { runCatching { recheckSpeedLocked() } } finally { busy.unlock() }
                    }
                }
            }
        }
    }

    /**
     * A second measurement is taken only after a zero result. The server counts as still fast at
     * half the baseline or more: with a baseline of 40, a result of 22 keeps it and lowers the
     * baseline to 22, while 15 starts a search for a better server, rate limit permitting.
     */
    private suspend fun recheckSpeedLocked() {
        val candidates = host.candidates
        if (candidates.size < 2) return
        val active = host.activeIndex.coerceIn(0, candidates.size - 1)
        val currentName = host.nameOf(candidates[active])
        val baseline = effectiveBaseline() ?: return

        var fast = SpeedMeasure.measure(host.socksPort)
        measureRequests++
        measureBytes += 1_500_000L
        // A zero result is retried once before judging the server
        if (fast <= 0.0) {
            fast = SpeedMeasure.measure(host.socksPort)
            measureRequests++
            measureBytes += 1_500_000L
        }
        if (fast >= baseline * 0.5) {
            Log.i(TAG, "Failover: $currentName still fast (${fmt(fast)} of ${fmt(baseline)} Mbit/s)")
            baselineMbps = fast
            watch.markBaselineChanged()
            return
        }
        Log.i(TAG, "Failover: $currentName slowed to ${fmt(fast)} Mbit/s (was ${fmt(baseline)}), looking for a better server")
        if (!switchPolicy.canSpeedSwitch()) {
            Log.i(TAG, "Failover: speed-switch rate-limited, staying on $currentName")
            watch.markBaselineChanged()
            return
        }
        selectBestLocked("speed")
    }

    /**
     * The first signature, a repeated one and "offline" never trigger a selection, but each is
     * still stored, so coming back from offline does trigger one. The 3 s delay debounces rapid
     * changes: each new change cancels the pending job, and the job acts only if networkType()
     * still equals the signature and busy is free.
     */
    fun onNetworkSignature(sig: String) {
        val last = lastNetSig
        lastNetSig = sig
        if (last == null || last == sig || sig == "offline") return
        Log.i(TAG, "Failover: network changed ($last -> $sig)")
        netJob?.cancel()
        netJob = scope.launch {
            delay(3_000)
            if (host.networkType() != sig) return@launch
            if (!busy.tryLock()) return@launch
            try {
                watch.markBaselineChanged()
                runCatching { selectBestLocked("network") }
            } finally {
                busy.unlock()
            }
        }
    }

    /**
     * Tries the lock up to 30 times, 10 s apart, then gives up without handling the update.
     */
    fun onCandidatesUpdated(currentGone: Boolean) {
        scope.launch {
            repeat(30) {
                if (busy.tryLock()) {
                    try {
                        runCatching { handleCandidatesUpdatedLocked(currentGone) }
                    } finally {
                        busy.unlock()
                    }
                    return@launch
                }
                delay(10_000)
            }
        }
    }

    /**
     * When the active server left the list, the target is the best stored server for the last
     * network key; with no key or no match, indexOf returns -1 and index 0 is used. The
     * "subscription" reason never reuses stored results, so a full sweep follows either way.
     */
    private suspend fun handleCandidatesUpdatedLocked(currentGone: Boolean) {
        val candidates = host.candidates
        if (candidates.size < 2) return
        if (currentGone) {
            val names = candidates.map { host.nameOf(it) }
            val bestName = SpeedBookStore.lastNetKey()
                ?.let { book.best(it, names)?.first }
            val targetIdx = names.indexOf(bestName).takeIf { it >= 0 } ?: 0
            Log.i(TAG, "Failover: current server left the list, moving to ${names[targetIdx]}")
            if (host.switchCore(candidates[targetIdx])) {
                host.activeIndex = targetIdx
                coreSwaps++
                baselineMbps = null
                watch.markSwitched()
                delay(settleAfterSwitchMs)
                selectBestLocked("subscription")
            }
            return
        }
        selectBestLocked("subscription")
    }

    private fun logUsage() {
        // Hours since this monitor was created; getElapsedCpuTime gives process CPU milliseconds,
        // shown here in seconds, and bytes are shown in MiB.
        val hours = (now() - startedAt) / 3_600_000.0
        val cpuSec = Process.getElapsedCpuTime() / 1000.0
        Log.i(TAG,
            "usage: ${"%.1f".format(hours)} h, cpu ${"%.0f".format(cpuSec)} s, " +
            "full sweeps $fullSweeps, requests $measureRequests, " +
            "${"%.1f".format(measureBytes / 1_048_576.0)} MB, " +
            "speed switches $speedSwitches, dead-server exits $deadSwitches, core restarts $coreSwaps")
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma.
     */
    private fun fmt(mbps: Double): String = "%.1f".format(mbps)
}
