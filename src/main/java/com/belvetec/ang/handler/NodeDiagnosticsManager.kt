/*
 * Reads the core's cached outbound health snapshot in the background and reports up to two random
 * entries as node probe events. sample blocks overlapping runs with busy and waits at least an
 * hour between runs using a timestamp in private preferences. It then maps each proxy tag to a
 * node id and transport for the analytics call.
 */
package com.belvetec.ang.handler

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sparse, node-scoped telemetry only.
 *
 * At most once an hour it reads the core's cached outbound health status and reports the
 * result for up to two randomly chosen nodes. It is read-only and runs no probes of its own.
 */
object NodeDiagnosticsManager {
    /**
     * SupervisorJob keeps one failed sampling coroutine from cancelling the scope, so later calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * sample sets this before launching and clears it in finally, so a call made while a run is in
     * flight returns at once.
     */
    internal val busy = AtomicBoolean(false)

    fun instrument(raw: String): String = raw

    fun sample(context: Context) {
        if (!busy.compareAndSet(false, true)) return
        scope.launch {
            try {
                val prefs = context.getSharedPreferences(
                    "node_diagnostics_v1",
                    Context.MODE_PRIVATE
                )
                val now = System.currentTimeMillis()
                // A stored time less than 3,600,000 ms old ends the run. A missing key reads as 0,
                // so the first run goes ahead.
                if (now - prefs.getLong("last_sample", 0L) < 60 * 60 * 1000L) {
                    return@launch
                }

                val snapshot = V2RayServiceManager.coreOutboundHealth()
                if (snapshot.isBlank()) return@launch

                val status = JSONObject(snapshot).optJSONArray("status") ?: return@launch
                val rows = (0 until status.length())
                    .map { status.getJSONObject(it) }
                    .shuffled()
                    .take(2)

                if (rows.isEmpty()) return@launch
                // The timestamp is saved before any event is sent, and only when at least one row
                // was picked.
                prefs.edit().putLong("last_sample", now).apply()

                for (row in rows) {
                    val tag = row.optString("outboundTag")
                    // For "proxy-42-tcp" this gives node_id "42" and transport "tcp". Tags that
                    // don't match are skipped.
                    val match = Regex("proxy-(\\d+)-(tcp|xhttp)").find(tag)
                        ?: continue
                    val ping = row.optJSONObject("healthPing")
                    val allDelay = ping?.optLong("all") ?: 0L
                    // A zero or absent healthPing "all" value gives "inconclusive" even when alive
                    // is true. Otherwise alive picks pass or failed_probe.
                    val result = when {
                        allDelay == 0L -> "inconclusive"
                        row.optBoolean("alive") -> "pass"
                        else -> "failed_probe"
                    }
                    OnboardingAnalyticsManager.track(
                        context,
                        "node_probe_result",
                        "native_core_observation",
                        attrs = JSONObject()
                            .put("node_id", match.groupValues[1])
                            .put("transport", match.groupValues[2])
                            .put("result", result)
                            .put("probe_ms", row.optLong("delay"))
                            .put("probe_kind", "native_observatory_cached_result")
                    )
                }
            } finally {
                busy.set(false)
            }
        }
    }

    fun recentlyProbed(): Boolean = false
}
