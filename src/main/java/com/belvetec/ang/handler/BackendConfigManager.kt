/*
 * Runs one background request to the backend's public-config endpoint and stores its
 * backend_fallback_ips array as a comma-joined setting under
 * ResilientDns.PREF_REMOTE_FALLBACK_IPS. The client itself resolves through ResilientDns, so a
 * refresh can use addresses stored by an earlier one.
 */
package com.belvetec.ang.handler

import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.ResilientDns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Fetches the backend's public config at start-up and keeps the fallback addresses it lists, which
 * [ResilientDns] tries when the backend host can't be resolved.
 */
object BackendConfigManager {
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshAsync
     * calls still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns.instance)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun refreshAsync() {
        scope.launch {
            runCatching { refresh() }.onFailure { Log.w("BackendConfigManager", "Config refresh failed: ${it.message}") }
        }
    }

    private fun refresh() {
        val request = Request.Builder().url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/public-config").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val ips = JSONObject(response.body.string()).optJSONArray("backend_fallback_ips") ?: return
            // Entries are trimmed and blank ones dropped; an empty array stores an empty string.
            val list = (0 until ips.length()).map { ips.optString(it).trim() }.filter { it.isNotEmpty() }
            MmkvManager.encodeSettings(ResilientDns.PREF_REMOTE_FALLBACK_IPS, list.joinToString(","))
        }
    }
}
