package com.belvetec.ang.auth

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.failover.AutoServer
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MyContextWrapper
import com.belvetec.ang.util.ResilientDns
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object BackendAuthManager {

    private val mutex = Mutex()
    /**
     * Ten minutes is 10 × 60,000 = 600,000 ms.
     */
    private const val MIN_PUBLIC_CONFIG_FETCH_INTERVAL_MS = 10 * 60_000L
    /**
     * Six hours is 6 × 60 × 60,000 = 21,600,000 ms.
     */
    private const val INSTALL_ATTRIBUTION_RETRY_INTERVAL_MS = 6 * 60 * 60_000L
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val TEXT_MEDIA_TYPE = "text/plain; charset=utf-8".toMediaType()
    private const val RU_KEY_LABEL = "\u041a\u043b\u044e\u0447"
    private const val RU_SUBSCRIPTION_LABEL = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430"
    private const val RU_PLAN_LABEL = "\u0422\u0430\u0440\u0438\u0444"
    private const val RU_STATUS_ACTIVE = "\u0410\u043a\u0442\u0438\u0432\u0435\u043d"
    private const val RU_STATUS_INACTIVE = "\u041d\u0435\u0430\u043a\u0442\u0438\u0432\u0435\u043d"

    /**
     * Strings are resolved against the locale chosen in app settings rather than the system
     * locale.
     */
    private fun localized(resId: Int): String {
        return MyContextWrapper.wrap(
            AngApplication.application,
            SettingsManager.getLocale()
        ).getString(resId)
    }

    /**
     * The header is read from settings on every request, so a locale change applies without
     * rebuilding the clients.
     */
    private val acceptLanguageInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("Accept-Language", SettingsManager.getLocale().toLanguageTag())
            .build()
        chain.proceed(req)
    }

    private val publicClientLazy by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.getInstance())
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(20L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Reading this property builds the public client the first time it is used.
     */
    private val publicClient: OkHttpClient
        get() = publicClientLazy

    /**
     * Auth calls allow a longer read and call timeout (18 s and 22 s) than the public and refresh
     * clients (15 s and 20 s), with a shorter write timeout.
     */
    private val authClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.getInstance())
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(18L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .callTimeout(22L, TimeUnit.SECONDS)
            .build()
    }

    private val refreshClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.getInstance())
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(20L, TimeUnit.SECONDS)
            .build()
    }

    private fun isAutoSelected(): Boolean {
        // A blank or absent selection counts as not auto.
        val guid = MmkvManager.getSelectServer().orEmpty()
        if (guid.isBlank()) return false
        // If no config is stored for the guid, null remarks are passed on.
        val config = MmkvManager.decodeServerConfig(guid)
        return AutoServer.isAutoRemark(config?.remarks)
    }

    private fun notifyServiceAutoServersUpdated() {
        // A failed send to the service is ignored, so callers never see an error from it.
        try {
            MessageUtil.sendMsg2Service(
                AngApplication.application,
                8,
                ""
            )
        } catch (_: Throwable) {
        }
    }

    // Drop all pooled keep-alive sockets so the next request from any of the
    // three OkHttp clients re-resolves via ResilientDns and opens a fresh
    // connection.
    fun evictConnectionPools() {
        // Each pool is evicted in its own try, so a failure on one client still lets the others be
        // cleared. Touching a client here builds it if it was never used.
        try { publicClient.connectionPool.evictAll() } catch (_: Exception) {}
        try { authClient.connectionPool.evictAll() } catch (_: Exception) {}
        try { refreshClient.connectionPool.evictAll() } catch (_: Exception) {}
    }

    /**
     * The blocking helpers run on the IO dispatcher so callers may invoke these from the main
     * thread.
     */
    suspend fun hasSession(): Boolean = withContext(Dispatchers.IO) {
        hasSessionBlocking()
    }

    // Stable per-install id, created on first use and persisted in settings.
    fun getInstallInstanceId(): String {
        // A blank stored value is treated as missing and replaced with a new random UUID.
        val existing = MmkvManager.decodeSettingsString("pref_install_attribution_instance_id").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString()
        MmkvManager.encodeSettings("pref_install_attribution_instance_id", created)
        return created
    }

    suspend fun resolveInstallAttribution(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        resolveInstallAttributionBlocking(force)
    }

    suspend fun capturePlayInstallReferrer(context: Context): Boolean = withContext(Dispatchers.IO) {
        capturePlayInstallReferrerBlocking(context)
    }

    // Connects to the Play install referrer service and suspends until it answers.
    private suspend fun fetchPlayInstallReferrer(context: Context): ReferrerDetails? =
        suspendCancellableCoroutine { continuation ->
            val client = InstallReferrerClient.newBuilder(context.applicationContext).build()
            // If the coroutine is cancelled before the callback arrives, the service connection is
            // still closed.
            continuation.invokeOnCancellation {
                runCatching { client.endConnection() }
            }
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // A non-OK setup code, or an exception while reading the referrer, resolves to
                    // null rather than failing.
                    val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching { client.installReferrer }.getOrNull()
                    } else {
                        null
                    }
                    // The connection is closed once the details are read, because only one answer
                    // is needed.
                    runCatching { client.endConnection() }
                    // Cancellation may already have completed the continuation, and resuming it
                    // again would throw.
                    if (continuation.isActive) continuation.resume(details)
                }

                // A disconnect before setup finishes resolves to null, so the caller does not wait
                // forever.
                override fun onInstallReferrerServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(null)
                }
            })
        }

    suspend fun initializeSession(): MobileBootstrap = withContext(Dispatchers.IO) {
        initializeSessionBlocking()
    }

    suspend fun login(loginOrEmail: String, password: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginBlocking(loginOrEmail, password)
    }

    suspend fun register(username: String, email: String, password: String): MobileBootstrap =
        withContext(Dispatchers.IO) {
            registerBlocking(username, email, password)
        }

    suspend fun loginWithCode(code: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithCodeBlocking(code)
    }

    suspend fun loginWithGoogle(idToken: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithGoogleBlocking(idToken)
    }

    suspend fun loginWithTelegramDirect(authPayload: JSONObject): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithTelegramDirectBlocking(authPayload)
    }

    suspend fun beginTelegramAuth(): String = withContext(Dispatchers.IO) {
        beginTelegramAuthBlocking()
    }

    suspend fun handleTelegramCallback(uriString: String): MobileBootstrap = withContext(Dispatchers.IO) {
        handleTelegramCallbackBlocking(uriString)
    }

    suspend fun refreshBootstrap(
        syncVpnState: Boolean = false,
        forceDeviceCounters: Boolean = false
    ): MobileBootstrap = withContext(Dispatchers.IO) {
        refreshBootstrapBlocking(syncVpnState, forceDeviceCounters)
    }

    suspend fun selectKey(keyId: String): MobileKey = withContext(Dispatchers.IO) {
        selectKeyBlocking(keyId)
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        logoutBlocking()
    }

    // Local state is cleared at once; the server-side revocation runs in the background.
    fun logoutAsync() {
        // Tokens are read before the local state is cleared, because clearing wipes them.
        val accessToken = MmkvManager.decodeSettingsString("pref_auth_access_token")
        val refreshToken = MmkvManager.decodeSettingsString("pref_auth_refresh_token")
        val pushToken = MmkvManager.decodeSettingsString("pref_push_last_token")
        clearAuthState()
        clearImportedVpnState()
        // A fresh scope with its own SupervisorJob keeps the revocation running even if the caller
        // is cancelled.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            revokeSessionBlocking(accessToken, pushToken, refreshToken)
        }
    }

    suspend fun invalidateSession(clearVpnState: Boolean = false) {
        withContext(Dispatchers.IO) {
            invalidateSessionBlocking(clearVpnState)
        }
    }

    suspend fun getPushConfig(): MobilePushConfig = withContext(Dispatchers.IO) {
        getPushConfigBlocking()
    }

    suspend fun registerPushToken(
        pushToken: String,
        platform: String = "android",
        appVersion: String? = null,
        deviceName: String? = null
    ): Any = withContext(Dispatchers.IO) {
        registerPushTokenBlocking(pushToken, platform, appVersion, deviceName)
    }

    suspend fun unregisterPushToken(pushToken: String) {
        withContext(Dispatchers.IO) {
            unregisterPushTokenBlocking(pushToken)
        }
    }

    suspend fun submitClientCrashReport(rawPayload: String): Boolean = withContext(Dispatchers.IO) {
        submitClientCrashReportBlocking(rawPayload)
    }

    suspend fun submitClientEvents(events: JSONArray): Int = withContext(Dispatchers.IO) {
        submitClientEventsBlocking(events)
    }

    suspend fun markReviewPromptShown(reason: String): Boolean = withContext(Dispatchers.IO) {
        markReviewPromptShownBlocking(reason)
    }

}
