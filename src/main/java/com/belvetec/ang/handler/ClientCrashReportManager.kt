package com.belvetec.ang.handler

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.belvetec.ang.auth.BackendAuthManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the app's recent actions, turns an uncaught crash into a pending report and sends that
 * report to the backend on the next start.
 */
object ClientCrashReportManager {
    private const val PREF_PENDING_REPORT = "pref_client_crash_pending_report"
    private const val MAX_ACTIONS = 30

    private val actions = ArrayDeque<JSONObject>()

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // The report is stored before the previous handler ends the process.
            runCatching { MmkvManager.encodeSettings(PREF_PENDING_REPORT, buildReport(app, thread, error).toString()) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun recordAction(name: String, vararg fields: Pair<String, Any?>) {
        val entry = JSONObject().put("name", name).put("ts", System.currentTimeMillis())
        fields.forEach { (key, value) -> entry.put(key, value) }
        synchronized(actions) {
            actions.addLast(entry)
            while (actions.size > MAX_ACTIONS) actions.removeFirst()
        }
    }

    /** Sends the stored report; it is kept for the next start when the backend doesn't take it. */
    suspend fun flushPendingReport(context: Context) {
        val report = MmkvManager.decodeSettingsString(PREF_PENDING_REPORT)
        if (report.isNullOrBlank()) return
        if (BackendAuthManager.submitClientCrashReport(report)) {
            MmkvManager.encodeSettings(PREF_PENDING_REPORT, "")
        } else {
            Log.w("ClientCrashReport", "Pending crash report not accepted for ${context.packageName}")
        }
    }

    private fun buildReport(app: Application, thread: Thread, error: Throwable): JSONObject {
        val recent = synchronized(actions) { JSONArray(actions.toList()) }
        return JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("package_name", app.packageName)
            .put("thread", thread.name)
            .put("exception", error.javaClass.name)
            .put("message", error.message)
            .put("stack_trace", Log.getStackTraceString(error))
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("recent_actions", recent)
    }
}
