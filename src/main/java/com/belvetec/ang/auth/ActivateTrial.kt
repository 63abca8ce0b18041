package com.belvetec.ang.auth

import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Activates the trial for the current session under the auth mutex, imports the
 * resulting key into the VPN and records whether the import succeeded.
 */
suspend fun BackendAuthManager.activateTrial(preferredHostName: String? = null): TrialActivationResult =
    withContext(Dispatchers.IO) {
        // The mutex is held across token refresh, the activate call and both bootstrap writes, so
        // other sections locking it never see a half-finished activation.
        mutex.withLock {
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(
                401,
                localized(R.string.err_session_expired),
            )
            val payload = JSONObject().apply {
                // A null or blank host name is left out entirely, so the body is then just "{}".
                preferredHostName?.takeIf { it.isNotBlank() }?.let {
                    put("preferred_host_name", it)
                }
            }
            val response =
                execute(
                    publicClient,
                    Request.Builder()
                        .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/trial/activate")
                        .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                        .header("Authorization", "Bearer ${fresh.accessToken}")
                        .header("Content-Type", "application/json")
                        .build(),
                )
            // The bootstrap is fetched after the activate call so the stored key list reflects the
            // activation.
            val activation = fetchBootstrap(fresh.accessToken).withSynthesizedKeys()
            writeBootstrap(activation)
            val responseKey = response.json.optJSONObject("key")
            // Key lookup order: a full key object in the response, then the bootstrap key whose id
            // matches the response's key_id, then the selected key; if none is found, the call
            // throws with the response's HTTP code.
            val key = responseKey?.toMobileKey()
                ?: activation.keys.firstOrNull { it.id == responseKey?.optString("key_id") }
                ?: resolveSelectedKey(activation)
                ?: throw MobileApiException(response.code, localized(R.string.err_no_trial_data))
            OnboardingAnalyticsManager.track(
                context = AngApplication.application,
                name = "trial_activation_response_received",
                source = "backend_auth",
                keyId = key.id,
                details =
                    JSONObject()
                        .put("has_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                        .put("has_connection_string", !key.connectionString.isNullOrBlank()),
            )
            // An import failure is captured, not thrown: the key is still selected, the failure is
            // recorded as false, and the result is returned.
            val importResult = runCatching { importKeyIntoVpn(key) }
            MmkvManager.encodeSettings("pref_auth_selected_key_id", key.id)
            writeBootstrap(activation)
            recordAppliedState(activation, "trial_activate", importResult.isSuccess, key.id)
            TrialActivationResult(key, activation)
        }
    }
