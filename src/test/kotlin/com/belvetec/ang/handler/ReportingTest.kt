package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppTest
import com.belvetec.ang.TestBackend
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.waitUntil
import com.belvetec.ang.util.ResilientDns
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.BackendServer

/** What the app reports to the backend: analytics events, crash reports and install attribution. */
class ReportingTest : AppTest() {
    private val app get() = AngApplication.application
    private val installId get() = BackendAuthManager.getInstallInstanceId()

    @Test
    fun appStartSendsAppOpen() {
        awaitStub { ownEvents("app_open").any { it.optString("source_screen") == "application" } }
    }

    @Test
    fun startStoresTheBackendFallbackAddresses() {
        waitUntil { MmkvManager.decodeSettingsString(ResilientDns.PREF_REMOTE_FALLBACK_IPS) == "127.0.0.1" }
    }

    @Test
    fun secondFlushWithinTheIntervalSendsNothingAndAcceptedBatchIsDropped() {
        // The start's flush sent app_open, so the next one falls inside the 30 s interval.
        awaitStub { ownEvents("app_open").isNotEmpty() }
        OnboardingAnalyticsManager.track(app, "support_opened", "test")
        OnboardingAnalyticsManager.flushAsync(app)
        awaitAnalytics()
        assertTrue(stubNow { ownEvents("support_opened").isEmpty() })

        // The event was queued: a forced flush sends it, and the accepted batch leaves the queue.
        OnboardingAnalyticsManager.flushAsync(app, force = true)
        awaitAnalytics()
        OnboardingAnalyticsManager.flushAsync(app, force = true)
        awaitAnalytics()
        assertEquals(1, stubNow { ownEvents("support_opened").size })
    }

    @Test
    fun anErrorMessageGoesOutWithoutItsShareLinksAndPasswords() {
        awaitStub { ownEvents("app_open").isNotEmpty() }
        val failure = "Bad link vless://key-uuid@127.0.0.1:443?type=tcp#NL, password=hunter2 or ss://YWVzOnB3@h:1"
        OnboardingAnalyticsManager.track(app, "profile_import_error", "test", "profile_import_error", failure)
        awaitAnalytics()
        OnboardingAnalyticsManager.flushAsync(app, force = true)
        awaitAnalytics()
        val sent = stubNow { ownEvents("profile_import_error").single().getString("error_message") }
        assertEquals("Bad link vless://[redacted] password=[redacted] or ss://[redacted]", sent)
    }

    @Test
    fun crashInOneRunIsReportedOnTheNextStart() {
        ClientCrashReportManager.recordAction("before_crash", "count" to 3L)
        // The handler the app installed at start; those before it are earlier tests' apps', down to none.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        // The next start: the store is read again from its files, then the start's flush runs.
        MMKV.initialize(app)
        runBlocking { ClientCrashReportManager.flushPendingReport(app) }
        runBlocking { ClientCrashReportManager.flushPendingReport(app) }
        val reports = stubNow { records { crashReports }.filter { it.optString("received_install_id") == installId } }
        assertEquals(1, reports.size)
        assertEquals("boom", reports[0].getString("message"))
        assertTrue(reports[0].getJSONArray("recent_actions").toString().contains("\"name\":\"before_crash\""))
    }

    @Test
    fun attributionIsResolvedOnceAndNotAgainWithinSixHours() {
        // At start the referrer service is unavailable, so the stub gets no referrer values.
        awaitStub { attributions[installId]?.get("source") == "organic" }
        val resolved = "pref_install_attribution_resolved"
        waitUntil { MmkvManager.decodeSettingsBool(resolved, false) }

        stubNow { attributions.remove(installId) }
        assertTrue(runBlocking { BackendAuthManager.resolveInstallAttribution() })
        // An unanswered attempt waits six hours before the next one.
        MmkvManager.encodeSettings(resolved, false)
        assertFalse(runBlocking { BackendAuthManager.resolveInstallAttribution() })
        assertFalse(stubNow { attributions.containsKey(installId) })

        val lastAttempt = "pref_install_attribution_last_attempt_at"
        MmkvManager.encodeSettings(lastAttempt, System.currentTimeMillis() - 6 * 3600_000L - 1000)
        assertTrue(runBlocking { BackendAuthManager.resolveInstallAttribution() })
        assertTrue(stubNow { attributions.containsKey(installId) })
    }

    private fun BackendServer.ownEvents(type: String) =
        records { clientEvents }.filter { it.optString("event_type") == type && it.optString("install_instance_id") == installId }

    /** The stub's records as JSON of this sandbox (the stub's own JSON classes come from another class loader). */
    private fun records(pick: () -> Collection<*>): List<JSONObject> =
        JSONArray(pick().toString()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun <T> stubNow(read: BackendServer.() -> T): T = TestBackend.server.state(read)

    private fun awaitStub(check: BackendServer.() -> Boolean) = waitUntil { stubNow(check) }

    /** Waits for the analytics coroutines started so far. */
    private fun awaitAnalytics() {
        val field = OnboardingAnalyticsManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
        runBlocking { (field.get(null) as CoroutineScope).coroutineContext.job.children.toList().joinAll() }
    }
}
