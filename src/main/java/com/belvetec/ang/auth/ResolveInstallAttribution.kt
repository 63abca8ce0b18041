package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Returns true once resolved. Setting force skips both the cached result and the 6-hour wait.
 */
internal suspend fun resolveInstallAttribution(force: Boolean): Boolean {
    val now = System.currentTimeMillis()
    val resolved = MmkvManager.decodeSettingsBool("pref_install_attribution_resolved", false)
    val lastAttemptAt = MmkvManager.decodeSettingsLong("pref_install_attribution_last_attempt_at", 0L)
    if (!force) {
        if (resolved) return true
        // Retry at most once every 6 hours unless forced
        if (lastAttemptAt > 0L && now - lastAttemptAt < 21600000L) {
            return false
        }
    }
    // The attempt time is saved before the request, so a failed or crashed attempt still starts
    // the 6-hour wait.
    MmkvManager.encodeSettings("pref_install_attribution_last_attempt_at", now)

    val payload = JSONObject()
        .put("install_instance_id", BackendAuthManager.installInstanceId)
        .put("platform", "android")
        .put("app_version", "2.2.2")
        .put("package_name", "com.example.client")
        .put("device_name", BackendAuthManager.buildDeviceName())

    val playReferrer = MmkvManager.decodeSettingsString("pref_install_attribution_play_referrer")
        .orEmpty()
    if (playReferrer.isNotBlank()) {
        payload.put("install_referrer", playReferrer)
        payload.put("referrer_source", "google_play")
    }
    val clickTs = MmkvManager.decodeSettingsLong("pref_install_attribution_play_referrer_click_ts", 0L)
    // Zero means no timestamp was stored, so only positive values are sent.
    if (clickTs > 0L) {
        payload.put("referrer_click_timestamp_seconds", clickTs)
    }
    val installTs = MmkvManager.decodeSettingsLong("pref_install_attribution_play_referrer_install_ts", 0L)
    if (installTs > 0L) {
        payload.put("install_begin_timestamp_seconds", installTs)
    }

    // Any thrown failure counts as not resolved and is not passed on to the caller.
    val resolvedNow = runCatching {
        val request = Request.Builder()
            .url(AppConfig.MOBILE_INSTALL_ATTRIBUTION_RESOLVE_URL)
            .post(payload.toString().toRequestBody(BackendAuthManager.JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .build()
        val response = BackendAuthManager.execute(BackendAuthManager.publicClient, request)
        val attribution = response.json.optJSONObject("attribution")
        attribution?.optBoolean("resolved", false) == true
    }.getOrElse { false }

    // This is written on every attempt, so a failed forced call clears an earlier resolved flag.
    MmkvManager.encodeSettings("pref_install_attribution_resolved", resolvedNow)
    return resolvedNow
}
