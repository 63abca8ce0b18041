package com.belvetec.ang.auth

import android.os.Build
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.TextEncodingUtil
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object BackendAuthManager {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val TEXT_MEDIA_TYPE = "text/plain; charset=utf-8".toMediaType()

    /**
     * Null or blank input never matches. Matching is exact and case-sensitive after trimming.
     */
    fun isDeviceCountersEventType(eventType: String?): Boolean {
        val value = eventType?.trim().orEmpty()
        return value in setOf(
            "device_counters_updated",
            "user.device_registered",
            "user.device_deleted",
            "user.device_removed",
            "user.device_updated",
            "user.devices_updated",
            "user.hwid_device_registered",
            "user.hwid_device_deleted",
            "user.hwid_device_removed",
            "user.hwid_device_updated",
            "user.hwid_devices_updated",
            "user.device_limit_updated",
            "user.device_limit_changed",
            "user.first_connected"
        )
    }

    private fun getKeys(accessToken: String): List<MobileKey> {
        val apiResponse = executeAuthed("/api/mobile/keys", accessToken)
        return apiResponse.json.optFlexibleArray("keys").toMobileKeys()
    }

    /**
     * The key may come wrapped under "key" or as a bare object carrying "id" or "key_id". Anything
     * else gives null.
     */
    private fun getKey(accessToken: String, keyId: String): MobileKey? {
        val apiResponse = executeAuthed("/api/mobile/keys/$keyId", accessToken)
        apiResponse.json.optJSONObject("key")?.toMobileKey()?.let { return it }
        if (apiResponse.json.has("id") || apiResponse.json.has("key_id")) {
            return apiResponse.json.toMobileKey()
        }
        return null
    }

    private fun getSubscriptions(accessToken: String): List<MobileSubscriptionInfo> {
        val apiResponse = executeAuthed("/api/mobile/subscriptions", accessToken)
        return apiResponse.json.optFlexibleArray("subscriptions").toMobileSubscriptions()
    }

    /**
     * No Authorization header is sent. A response without "tokens" throws with that response's
     * status code.
     */
    private fun refresh(refreshToken: String): AuthTokens {
        val client = getRefreshClient()
        val requestBody = JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/auth/refresh")
            .post(requestBody)
            .header("Content-Type", "application/json")
            .build()
        val response = execute(client, request)
        return response.json.optJSONObject("tokens")?.toAuthTokens() ?: throw MobileApiException(response.code, localized(R.string.err_bad_refresh))
    }

    /**
     * A blank refresh token sends "{}" and a blank access token omits Authorization. Logout never
     * throws, because runCatching swallows every failure.
     */
    private fun logout(accessToken: String?, refreshToken: String?) {
        val body = JSONObject()
        if (!refreshToken.isNullOrBlank()) {
            body.put("refresh_token", refreshToken)
        }
        val requestBuilder = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/auth/logout")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
        if (!accessToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }
        runCatching { execute(getRefreshClient(), requestBuilder.build()) }
    }

    private fun executeAuthed(path: String, accessToken: String): ApiResponse {
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + path)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .build()
        return execute(getPublicClient(), request)
    }

    private fun executeAuthedPost(path: String, accessToken: String, body: JSONObject): ApiResponse {
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .build()
        return execute(getPublicClient(), request)
    }

    private fun executeAuthedMultipart(
        path: String,
        accessToken: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String?,
        fileBytes: ByteArray,
        mimeType: String
    ): ApiResponse {
        // Text fields are added before the file part and carry no filename.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (key, value) ->
                addFormDataPart(key, null, value.toRequestBody(TEXT_MEDIA_TYPE))
            }
            addFormDataPart(fileField, fileName, fileBytes.toRequestBody(mimeType.toMediaType()))
        }.build()
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + path)
            .post(body)
            .header("Authorization", "Bearer $accessToken")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .build()
        return execute(getPublicClient(), request)
    }

    /**
     * Turns a raw response into parsed JSON or throws MobileApiException. A blank body becomes an
     * empty object, and any non-2xx status always throws, even when its JSON parses.
     */
    private fun execute(client: OkHttpClient, request: Request): ApiResponse {
        val response = executeRaw(client, request)
        val body = response.body
        // This runs before the body is parsed, so a 401 clears the stored session even when the
        // body turns out not to be JSON and the call throws below.
        if (!response.isSuccessful && response.code == 401) {
            clearAuthState()
        }
        val json = if (body.isBlank()) {
            JSONObject()
        } else {
            // A body that is not JSON always fails the call, including on a 2xx status. The
            // message tells an HTML page apart from a 5xx error and from any other response.
            runCatching { JSONObject(body) }.getOrElse {
                val looksLikeHtml = body.trimStart().startsWith("<!doctype html", ignoreCase = true) ||
                    body.trimStart().startsWith("<html", ignoreCase = true)
                val errorMessage = when {
                    looksLikeHtml -> localized(R.string.err_html_not_json)
                    response.code >= 500 -> localized(R.string.err_server_unavailable)
                    else -> localized(R.string.err_unexpected_response)
                }
                throw MobileApiException(response.code, errorMessage)
            }
        }
        if (!response.isSuccessful) {
            val apiError = json.optNullableString("error")
            val rawMessage = json.optNullableString("message")?.let(TextEncodingUtil::repairMojibake)
            // Prefer a localized error, then a readable server message, then the raw error code.
            val message = localizedApiErrorMessage(apiError)
                ?: rawMessage?.takeIf { it.isNotBlank() && !TextEncodingUtil.isLikelyMojibake(it) }
                ?: apiError?.takeIf { it.isNotBlank() }
                ?: rawMessage?.takeIf { it.isNotBlank() }
                ?: "HTTP ${response.code}"
            throw MobileApiException(response.code, message)
        }
        return ApiResponse(response.code, json)
    }

    private fun localizedApiErrorMessage(code: String?): String? {
        return when (code?.trim()?.lowercase()) {
            "invalid_credentials" -> localized(R.string.err_api_invalid_credentials)
            "invalid_code" -> localized(R.string.err_api_invalid_code)
            "invalid_refresh_token", "missing_refresh_token" -> localized(R.string.brand_session_expired_message)
            "missing_code" -> localized(R.string.brand_code_login_invalid)
            "missing_fields" -> localized(R.string.brand_validation_required)
            "weak_password" -> localized(R.string.brand_register_password_hint)
            "key_not_found" -> localized(R.string.err_key_not_found)
            "key_required" -> localized(R.string.err_choose_key)
            "plan_not_found", "bad_price", "plan_host_mismatch" -> localized(R.string.err_api_plan_unavailable)
            "bad_amount", "amount_too_small", "amount_too_large" -> localized(R.string.brand_topup_invalid_amount)
            "bad_payment_method",
            "payment_method_unavailable",
            "payment_create_failed",
            "bad_action" -> localized(R.string.err_api_payment_error)
            "already_exists" -> localized(R.string.err_api_already_exists)
            "user_not_found" -> localized(R.string.err_api_user_not_found)
            else -> null
        }
    }

    /**
     * The body is read inside use, so the connection is released before parsing and the string
     * outlives the response.
     */
    private fun executeRaw(client: OkHttpClient, request: Request): RawApiResponse {
        return try {
            client.newCall(request).execute().use { response ->
                RawApiResponse(
                    code = response.code,
                    body = response.body?.string().orEmpty(),
                    isSuccessful = response.isSuccessful
                )
            }
        } catch (error: IOException) {
            // OkHttp reports a cancelled call as an IOException. Rethrowing it as
            // CancellationException lets coroutine callers treat it as cancellation rather than as
            // a network error.
            val message = error.message.orEmpty()
            if (message.contains("canceled", ignoreCase = true) ||
                message.contains("cancelled", ignoreCase = true)
            ) {
                throw CancellationException("Request was canceled", error)
            }
            // Timeouts are matched by type and by message text, and both become a synthetic 504
            // with a localized message.
            if (error is SocketTimeoutException ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true)
            ) {
                throw MobileApiException(
                    504,
                    localized(R.string.err_server_timeout)
                )
            }
            // Other I/O failures propagate unchanged to the caller.
            throw error
        }
    }

    /**
     * Blanks and exact duplicates are dropped, so "Google" and "Pixel 7" give "Google Pixel 7",
     * while a repeated identical value appears once.
     */
    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    /**
     * Returns the same tokens while the access token is still valid. An expired refresh token
     * clears the session and returns null.
     */
    private fun ensureFreshTokens(tokens: AuthTokens): AuthTokens? {
        if (!tokens.isAccessExpired()) {
            return tokens
        }
        if (tokens.isRefreshExpired()) {
            clearAuthState()
            return null
        }
        // A failed refresh returns null without clearing state here. Only a 401 inside execute
        // clears it. New tokens are stored before they are returned.
        return runCatching {
            refresh(tokens.refreshToken)
        }.onSuccess(::writeTokens).getOrNull()
    }

    /**
     * Fallback order is the stored id, then the first active key, then the first key. The winner
     * is saved, and with no keys the stored id is left as it was.
     */
    private fun resolveSelectedKey(bootstrap: MobileBootstrap): MobileKey? {
        val selectedId = getSelectedKeyId()
        val selected = bootstrap.keys.firstOrNull { it.id == selectedId }
            ?: bootstrap.keys.firstOrNull { it.isActive }
            ?: bootstrap.keys.firstOrNull()
        selected?.let {
            MmkvManager.encodeSettings("pref_auth_selected_key_id", it.id)
        }
        return selected
    }

    /**
     * The checks run in order. Missing or unusable config, or forceReimport, always leads to a
     * full import. Otherwise a forced refresh uses the subscription URL first and falls back to
     * reimporting a bare connection string.
     */
    private suspend fun syncSelectedKeyVpnStateIfNeeded(
        key: MobileKey,
        forceReimport: Boolean,
        forceSubscriptionRefresh: Boolean = false
    ) {
        val serverList = MmkvManager.decodeAllServerList()
        val hasImportedServers = serverList.isNotEmpty()
        val hasImportedSubscriptions = MmkvManager.decodeSubscriptions().isNotEmpty()
        // Without subscriptions, the imported servers only count when the key carries a connection string.
        val hasUsableServerConfig = hasImportedServers &&
            serverList.any { serverId ->
                MmkvManager.decodeServerConfig(serverId) != null
            } &&
            (hasImportedSubscriptions || !key.connectionString.isNullOrBlank())
        if (forceReimport || !hasUsableServerConfig) {
            importKeyIntoVpn(key)
            return
        }

        // If this refresh returns false, control falls through to the later checks instead of
        // importing.
        if (forceSubscriptionRefresh &&
            !key.subscriptionUrl.isNullOrBlank() &&
            tryRefreshExistingSubscriptionState(key, snapshotImportedVpnState())
        ) {
            return
        }
        if (forceSubscriptionRefresh &&
            key.subscriptionUrl.isNullOrBlank() &&
            !key.connectionString.isNullOrBlank()
        ) {
            importKeyIntoVpn(key)
            return
        }

        // An empty id or one without a stored config makes ensureSelectedServerExists pick a valid
        // server.
        val selectedServerId = MmkvManager.getSelectServer().orEmpty()
        if (selectedServerId.isBlank() || MmkvManager.decodeServerConfig(selectedServerId) == null) {
            ensureSelectedServerExists()
        }
    }

}
