package com.belvetec.ang.auth

import android.content.Context
import android.net.Uri
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.ClientCrashReportManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.failover.AutoServer
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MyContextWrapper
import com.belvetec.ang.util.ResilientDns
import com.belvetec.ang.util.TextEncodingUtil
import com.belvetec.ang.util.Utils
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.json.JSONArray
import org.json.JSONObject

object BackendAuthManager {

    /**
     * Guards the paths that change the session: initialize, each sign-in flow, bootstrap refresh,
     * key selection, logout, push register and unregister, review marking, trial activation and
     * warm start. Kotlin's Mutex is not reentrant, so code that holds it must not call a public
     * method that locks it again, or it suspends forever. Payment, wheel, support and bonus calls
     * run without it and can refresh tokens while a locked caller is running.
     */
    private val mutex = Mutex()
    /**
     * 10 × 60,000 = 600,000 ms. getLoginPublicConfig and the event stream setup use a cached
     * public config stamped less than ten minutes ago without fetching it again.
     */
    private const val MIN_PUBLIC_CONFIG_FETCH_INTERVAL_MS = 10 * 60_000L
    /**
     * 6 × 60 × 60,000 = 21,600,000 ms must pass between unforced install attribution attempts.
     */
    private const val INSTALL_ATTRIBUTION_RETRY_INTERVAL_MS = 6 * 60 * 60_000L
    /**
     * Body type for every JSON POST in this object. TEXT_MEDIA_TYPE is used only for the plain
     * text fields of multipart support uploads.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val TEXT_MEDIA_TYPE = "text/plain; charset=utf-8".toMediaType()
    private const val RU_KEY_LABEL = "\u041a\u043b\u044e\u0447"
    private const val RU_SUBSCRIPTION_LABEL = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430"
    private const val RU_PLAN_LABEL = "\u0422\u0430\u0440\u0438\u0444"
    private const val RU_STATUS_ACTIVE = "\u0410\u043a\u0442\u0438\u0432\u0435\u043d"
    private const val RU_STATUS_INACTIVE = "\u041d\u0435\u0430\u043a\u0442\u0438\u0432\u0435\u043d"

    /**
     * Resolves a string resource through a context wrapped with the in-app locale from
     * SettingsManager, so error messages follow the language chosen in settings rather than the
     * system language. A new wrapper is built on each call, so a locale change applies to the very
     * next message.
     */
    private fun localized(resId: Int): String {
        return MyContextWrapper.wrap(
            AngApplication.application,
            SettingsManager.getLocale()
        ).getString(resId)
    }

    /**
     * Adds the in-app locale as a BCP 47 tag, for example ru-RU, to every request of all three
     * clients. header() replaces any Accept-Language already on the request, so the server always
     * sees the current app language.
     */
    private val acceptLanguageInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("Accept-Language", SettingsManager.getLocale().toLanguageTag())
            .build()
        chain.proceed(req)
    }

    /**
     * Client for most authenticated and public API calls, push, crash reports and events; the
     * event stream derives a copy of it with read and call timeouts turned off. It is built lazily
     * on first access, and callTimeout caps each whole call, redirects and connection retries
     * included, at 20 seconds.
     */
    private val publicClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.instance)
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
     * Client for sign-in POSTs through postAuthUrl and for the public config fetch. It allows a
     * longer read window and caps each call at 22 seconds.
     */
    private val authClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.instance)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(18L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .callTimeout(22L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Client used only for the token refresh and logout calls. Each OkHttpClient built from a new
     * Builder has its own connection pool, which is why evictConnectionPools clears three pools.
     */
    private val refreshClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(acceptLanguageInterceptor)
            .dns(ResilientDns.instance)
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
     * True only when a server is selected, its config still decodes, and AutoServer recognises its
     * remarks as the automatic entry. A blank selection returns false before any decode.
     */
    private fun isAutoSelected(): Boolean {
        val guid = MmkvManager.selectServer.orEmpty()
        if (guid.isBlank()) return false
        val config = MmkvManager.decodeServerConfig(guid)
        return AutoServer.isAutoRemark(config?.remarks)
    }

    /**
     * Tells the running VPN service that the auto server list changed, with an empty payload.
     * Every Throwable is swallowed, so a bootstrap refresh never fails because the service could
     * not be messaged.
     */
    private fun notifyServiceAutoServersUpdated() {
        try {
            MessageUtil.sendMsg2Service(
                AngApplication.application,
                V2RayServiceManager.MSG_AUTO_SERVERS_UPDATED,
                ""
            )
        } catch (_: Throwable) {
        }
    }

    // Drop all pooled keep-alive sockets so the next request from any of the
    // three OkHttp clients re-resolves via ResilientDns and opens a fresh
    // connection.
    fun evictConnectionPools() {
        // Each pool is evicted in its own try, so one failure does not skip the others. Reading a
        // lazy client here builds it if it does not exist yet.
        try { publicClient.connectionPool.evictAll() } catch (_: Exception) {}
        try { authClient.connectionPool.evictAll() } catch (_: Exception) {}
        try { refreshClient.connectionPool.evictAll() } catch (_: Exception) {}
    }

    /**
     * True only when readTokens finds both tokens and both expiry stamps stored. Expiry is not
     * compared with the current time and no request is made. The worker takes the mutex, so the
     * answer waits for any sign-in or refresh already in progress.
     */
    suspend fun hasSession(): Boolean = withContext(Dispatchers.IO) {
        hasSessionBlocking()
    }

    private suspend fun hasSessionBlocking(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            readTokens() != null
        }
    }

    // Stable per-install id, created on first use and persisted in settings.
    @Synchronized
    fun getInstallInstanceId(): String {
        // @Synchronized stops two threads from both seeing a blank value and storing different
        // UUIDs. Once stored, the same id is returned on later calls; clearAuthState does not
        // touch this key.
        val existing = MmkvManager.decodeSettingsString("pref_install_attribution_instance_id").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString()
        MmkvManager.encodeSettings("pref_install_attribution_instance_id", created)
        return created
    }

    suspend fun resolveInstallAttribution(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        resolveInstallAttributionBlocking(force)
    }

    /**
     * Reports whether the backend matched this install to a referral. Unless forced, a stored
     * success returns true without a request, and attempts are throttled by the stored time of the
     * last attempt.
     */
    private suspend fun resolveInstallAttributionBlocking(force: Boolean): Boolean {
        val now = System.currentTimeMillis()
        val resolved = MmkvManager.decodeSettingsBool("pref_install_attribution_resolved", false)
        val lastAttemptAt = MmkvManager.decodeSettingsLong("pref_install_attribution_last_attempt_at", 0L)
        if (!force) {
            if (resolved) return true
            // Retry at most once every 6 hours unless forced
            if (lastAttemptAt > 0L && now - lastAttemptAt < INSTALL_ATTRIBUTION_RETRY_INTERVAL_MS) {
                return false
            }
        }
        // The attempt time is stored before the request, so a failed or hanging attempt also
        // starts the six-hour wait. Example: without force, a last attempt two hours ago returns
        // false with no request, while one seven hours ago goes on to the request.
        MmkvManager.encodeSettings("pref_install_attribution_last_attempt_at", now)

        // The payload always carries the install id from getInstallInstanceId and the device name.
        // The Play referrer and its two timestamps are added only when capturePlayInstallReferrer
        // stored them earlier, and zero timestamps are left out.
        val payload = JSONObject()
            .put("install_instance_id", BackendAuthManager.getInstallInstanceId())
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
        if (clickTs > 0L) {
            payload.put("referrer_click_timestamp_seconds", clickTs)
        }
        val installTs = MmkvManager.decodeSettingsLong("pref_install_attribution_play_referrer_install_ts", 0L)
        if (installTs > 0L) {
            payload.put("install_begin_timestamp_seconds", installTs)
        }

        // Any failure counts as not resolved: a transport error, a non-2xx status that execute
        // turns into an exception, or an unparseable body. The result replaces the stored flag on
        // every attempt, so a forced attempt that fails also sets an earlier success back to
        // false.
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

        MmkvManager.encodeSettings("pref_install_attribution_resolved", resolvedNow)
        return resolvedNow
    }

    suspend fun capturePlayInstallReferrer(context: Context): Boolean = withContext(Dispatchers.IO) {
        capturePlayInstallReferrerBlocking(context)
    }

    /**
     * Stores the Play install referrer and its timestamps, which resolveInstallAttribution sends.
     * Returns true when a referrer not stored before was captured.
     */
    private suspend fun capturePlayInstallReferrerBlocking(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // Returns false when the referrer service gives no details or a blank referrer, and
            // the stored values are then left as they were.
            val details = fetchPlayInstallReferrer(context) ?: return@withContext false
            val referrer = details.installReferrer?.trim().orEmpty()
            if (referrer.isBlank()) return@withContext false
            // The comparison happens before the write, so the result is true only for a referrer
            // that differs from the stored one. Both timestamps are rewritten on every successful
            // read, even when the referrer has not changed.
            val captured = referrer != MmkvManager.decodeSettingsString("pref_install_attribution_play_referrer")
            MmkvManager.encodeSettings("pref_install_attribution_play_referrer", referrer)
            MmkvManager.encodeSettings("pref_install_attribution_play_referrer_click_ts", details.referrerClickTimestampSeconds)
            MmkvManager.encodeSettings("pref_install_attribution_play_referrer_install_ts", details.installBeginTimestampSeconds)
            captured
        }

    // Connects to the Play install referrer service and suspends until it answers.
    private suspend fun fetchPlayInstallReferrer(context: Context): ReferrerDetails? =
        suspendCancellableCoroutine { continuation ->
            val client = InstallReferrerClient.newBuilder(context.applicationContext).build()
            // If the waiting coroutine is cancelled, the service connection is closed so the
            // binding does not outlive the caller.
            continuation.invokeOnCancellation {
                runCatching { client.endConnection() }
            }
            // Exactly one of the two callbacks resumes the continuation. The isActive checks stop
            // a disconnect that arrives after setup, or a callback that arrives after
            // cancellation, from resuming it a second time, which would throw.
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // Only an OK setup reads the details. Reading can still throw, and runCatching
                    // turns that into null; every other response code also yields null.
                    val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching { client.installReferrer }.getOrNull()
                    } else {
                        null
                    }
                    // The connection is closed before resuming, because the details have already
                    // been read and nothing else uses the client.
                    runCatching { client.endConnection() }
                    if (continuation.isActive) continuation.resume(details)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(null)
                }
            })
        }

    suspend fun initializeSession(): MobileBootstrap = withContext(Dispatchers.IO) {
        initializeSessionBlocking()
    }

    /**
     * Restores a stored session at start-up: it refreshes the public config, makes sure the tokens
     * are valid, fetches the bootstrap, chooses a key and stores everything. Nothing is imported
     * into the VPN here, so the applied-state record is sent with vpnStateApplied false.
     */
    private suspend fun initializeSessionBlocking(): MobileBootstrap = mutex.withLock {
        // A failed fetch falls back to the cached copy. Writing that copy back also stamps the
        // config refresh time with the current time, even when it came from the cache.
        val publicConfig = runCatching { getPublicConfig() }.getOrElse { readPublicConfig() }
        if (publicConfig != null) {
            writePublicConfig(publicConfig)
        }
        // Missing tokens, or tokens that cannot be renewed, stop the method here with 401 before
        // any bootstrap request.
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        // A remote failure becomes null. selectUsableBootstrap then serves the cached bootstrap,
        // and it throws 503 only when neither copy has usable account data or a known user with an
        // empty account.
        val remoteBootstrap = runCatching { fetchBootstrap(freshTokens.accessToken) }.getOrNull()
        val bootstrap = selectUsableBootstrap(remoteBootstrap, readBootstrap())
        // resolveSelectedKey also stores the chosen id. An account with no keys, including a known
        // user who has none, fails here with 503.
        val selectedKey = resolveSelectedKey(bootstrap)
            ?: throw MobileApiException(503, localized(R.string.err_load_keys))
        MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
        writeBootstrap(bootstrap)
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        recordAppliedState(bootstrap, "initialize_session", false)
        return@withLock bootstrap
    }

    suspend fun login(loginOrEmail: String, password: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginBlocking(loginOrEmail, password)
    }

    /**
     * Sends the same identifier both as login and as email, so the backend can match either field.
     * Like every sign-in flow here, it ends in finalizeAuthenticatedSession with no bootstrap, so
     * it returns the empty deferred bootstrap and a later refresh loads the account data.
     */
    private suspend fun loginBlocking(
        loginOrEmail: String,
        password: String,
    ): MobileBootstrap = mutex.withLock {
        // Any non-2xx reply, such as wrong credentials, throws from execute inside postAuth before
        // anything is stored. A 401 reply also wipes the stored auth state on the way out.
        val response = postAuth(
            "/api/mobile/auth/login",
            JSONObject()
                .put("login", loginOrEmail)
                .put("email", loginOrEmail)
                .put("password", password),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    }

    suspend fun register(username: String, email: String, password: String): MobileBootstrap =
        withContext(Dispatchers.IO) {
            registerBlocking(username, email, password)
        }

    /**
     * Follows the same flow as login but calls the registration endpoint. The cached public config
     * may be null, and it is written again only when present.
     */
    private suspend fun registerBlocking(username: String, email: String, password: String): MobileBootstrap {
        return mutex.withLock {
                val payload = postAuth(
                    "/api/mobile/auth/register",
                    JSONObject()
                        .put("username", username)
                        .put("email", email)
                        .put("password", password),
                )
                val publicConfig = readPublicConfig()
                finalizeAuthenticatedSession(payload.tokens, publicConfig, null, true)
            }
    }

    suspend fun loginWithCode(code: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithCodeBlocking(code)
    }

    /**
     * The one-time code is sent to the backend exactly as given; whitespace is not trimmed here.
     */
    private suspend fun loginWithCodeBlocking(
        code: String,
    ): MobileBootstrap = mutex.withLock {
        val response = postAuth(
            "/api/mobile/auth/code-login",
            JSONObject().put("code", code),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    }

    suspend fun loginWithGoogle(idToken: String): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithGoogleBlocking(idToken)
    }

    /**
     * The Google ID token is sent as id_token for the backend to verify; nothing in it is checked
     * on the device.
     */
    private suspend fun loginWithGoogleBlocking(
        idToken: String,
    ): MobileBootstrap = mutex.withLock {
        val response = postAuth(
            "/api/mobile/auth/google",
            JSONObject().put("id_token", idToken),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    }

    suspend fun loginWithTelegramDirect(authPayload: JSONObject): MobileBootstrap = withContext(Dispatchers.IO) {
        loginWithTelegramDirectBlocking(authPayload)
    }

    private suspend fun loginWithTelegramDirectBlocking(
        authPayload: JSONObject,
    ): MobileBootstrap = mutex.withLock {
        // With no cached public config, a default built on the device is used and stored, so the
        // later Telegram steps read the same values.
        val publicConfig = readPublicConfig() ?: buildFallbackPublicConfig()
        writePublicConfig(publicConfig)
        // A blank or missing direct-auth URL falls back to the default path on the API base URL.
        val endpointUrl = publicConfig.telegramDirectAuthUrl?.takeIf { it.isNotBlank() }
            ?: "${AppConfig.MOBILE_API_BASE_URL}/api/mobile/auth/telegram/direct"
        // The payload is rebuilt from its JSON text, so the caller's object is not the one sent.
        // postAuthUrl adds the install id if it is missing.
        val response = postAuthUrl(
            endpointUrl,
            JSONObject(authPayload.toString()),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            publicConfig,
            null,
            true,
        )
    }

    suspend fun beginTelegramAuth(): String = withContext(Dispatchers.IO) {
        beginTelegramAuthBlocking()
    }

    /**
     * Starts the browser-based Telegram login. It stores a new random state, which
     * handleTelegramCallback later requires, and returns the auth URL with redirect_uri and state
     * appended. Starting again replaces the stored state, so only the callback of the newest
     * attempt is accepted. This method does not take the mutex.
     */
    private suspend fun beginTelegramAuthBlocking(): String =
        withContext(Dispatchers.IO) {
            val config = readPublicConfig() ?: buildFallbackPublicConfig()
            writePublicConfig(config)
            val state = randomState()
            MmkvManager.encodeSettings("pref_auth_pending_telegram_state", state)
            // appendQueryParameter percent-encodes each value, so the redirect URI, with its own
            // colon and slashes, travels as a single parameter. A null auth URL or redirect URI in
            // the config falls back to the built-in defaults.
            Uri.parse(config.telegramAuthUrl ?: AppConfig.MOBILE_TELEGRAM_AUTH_URL)
                .buildUpon()
                .appendQueryParameter("redirect_uri", config.telegramRedirectUri ?: "vpndone://auth/telegram")
                .appendQueryParameter("state", state)
                .build()
                .toString()
        }

    suspend fun handleTelegramCallback(uriString: String): MobileBootstrap = withContext(Dispatchers.IO) {
        handleTelegramCallbackBlocking(uriString)
    }

    /**
     * Completes the Telegram redirect. Both code and state must be present, and the state must
     * equal the one stored by beginTelegramAuth; otherwise it throws with no HTTP status and no
     * request is sent.
     */
    private suspend fun handleTelegramCallbackBlocking(uriString: String): MobileBootstrap =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val uri = Uri.parse(uriString)
                val code = uri.getQueryParameter("code")
                    ?: throw MobileApiException(null, localized(R.string.err_tg_missing_code))
                val state = uri.getQueryParameter("state")
                    ?: throw MobileApiException(null, localized(R.string.err_tg_missing_state))
                val expectedState = MmkvManager.decodeSettingsString("pref_auth_pending_telegram_state")
                // A blank stored state also fails the check, so a callback that arrives with no
                // login started, or after a login has finished, is refused.
                if (expectedState.isNullOrBlank() || expectedState != state) {
                    throw MobileApiException(null, localized(R.string.err_invalid_auth_state))
                }
                val publicConfig = readPublicConfig() ?: buildFallbackPublicConfig()
                val response = postAuth(
                    "/api/mobile/auth/exchange-code",
                    JSONObject()
                        .put("code", code)
                        .put("state", state)
                        .put("provider", "telegram")
                        .put("redirect_uri", publicConfig.telegramRedirectUri ?: "vpndone://auth/telegram")
                )
                // The pending state is cleared only after a successful exchange. If postAuth
                // throws, the state stays, and the same callback can be tried again.
                MmkvManager.encodeSettings("pref_auth_pending_telegram_state", "")
                finalizeAuthenticatedSession(
                    response.tokens,
                    publicConfig,
                    null,
                    true
                )
            }
        }

    suspend fun refreshBootstrap(
        syncVpnState: Boolean = false,
        forceDeviceCounters: Boolean = false
    ): MobileBootstrap = withContext(Dispatchers.IO) {
        refreshBootstrapBlocking(syncVpnState, forceDeviceCounters)
    }

    /**
     * Reloads the bootstrap under the mutex. When syncVpnState is set, it also brings the imported
     * VPN servers in line with the selected key. forceDeviceCounters adds a query flag to the
     * bootstrap request.
     */
    private suspend fun refreshBootstrapBlocking(syncVpnState: Boolean, forceDeviceCounters: Boolean): MobileBootstrap {
        return mutex.withLock {
            ClientCrashReportManager.recordAction(
                "refresh_bootstrap_start",
                "sync_vpn_state" to syncVpnState,
                "force_device_counters" to forceDeviceCounters,
            )
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
            // The fetch is kept as a Result so the branches below can tell a fetchBootstrap that
            // returned, even with merged cached data, from one that threw.
            val authenticatedBootstrap = runCatching {
                fetchBootstrap(freshTokens.accessToken, forceDeviceCounters)
            }
            val bootstrap = selectUsableBootstrap(
                authenticatedBootstrap.getOrNull(),
                readBootstrap(),
            )
            // writeBootstrap stamps the refresh time even when the cached copy was chosen, so
            // isBootstrapRefreshStale restarts its 24-hour window in both cases.
            writeBootstrap(bootstrap)
            // Stored as a decimal string of the current millis, unlike the other timestamps in
            // this object, which are stored as longs.
            MmkvManager.encodeSettings("pref_last_bootstrap_sync_at", System.currentTimeMillis().toString())
            ClientCrashReportManager.recordAction(
                "refresh_bootstrap_success",
                "keys" to bootstrap.keys.size,
                "subscriptions" to bootstrap.subscriptions.size,
                "plans" to bootstrap.plans.size,
                "has_review_prompt" to (bootstrap.reviewPrompt != null),
                "has_referral_program" to (bootstrap.referralProgram != null),
            )
            // Reached only for a known user with no keys and no subscriptions, the one empty case
            // selectUsableBootstrap accepts. The selected key is cleared. The pending VPN sync is
            // dropped only when no servers are imported, so an earlier import that is waiting for
            // a sync keeps its flag.
            if (bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()) {
                MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
                if (MmkvManager.decodeAllServerList().isEmpty()) {
                    MmkvManager.encodeSettings("pref_pending_vpn_state_sync", false)
                }
                // The one-shot and push refresh flags are cleared only when fetchBootstrap
                // returned. After a thrown fetch, shouldRefreshBootstrap keeps asking for another
                // attempt.
                if (authenticatedBootstrap.isSuccess) {
                    MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", false)
                    MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", false)
                }
                bootstrap
            } else {
                // Keys are never empty here, because selectUsableBootstrap synthesizes them for
                // accounts that have only subscriptions. The choice follows the stored id, then
                // the first active key, then the first key.
                val selectedKey = resolveSelectedKey(bootstrap)
                    ?: throw MobileApiException(503, localized(R.string.err_load_keys))

                // Decision examples: with the service stopped, the sync runs; with the service
                // running and no servers imported, the sync runs; with it running and the auto
                // server selected, the sync runs and the service is notified; with it running and
                // a manually picked server, only the pending flag is set for a later refresh.
                if (syncVpnState) {
                    val hasNoServers = MmkvManager.decodeAllServerList().isEmpty()
                    val autoServersSelected = V2RayServiceManager.isRunning() && isAutoSelected()
                    // A running service with a manually chosen server is left alone; the sync is deferred instead.
                    val shouldSyncSelectedKey =
                        !V2RayServiceManager.isRunning() || hasNoServers || autoServersSelected
                    if (shouldSyncSelectedKey) {
                        // Called with forceReimport false and forceSubscriptionRefresh true. If
                        // the import it triggers throws, the exception leaves this method after
                        // the new bootstrap was already written, and the pending flag keeps its
                        // previous value.
                        syncSelectedKeyVpnStateIfNeeded(selectedKey, false, true)
                        MmkvManager.encodeSettings("pref_pending_vpn_state_sync", false)
                        if (autoServersSelected) {
                            notifyServiceAutoServersUpdated()
                        }
                    } else {
                        MmkvManager.encodeSettings("pref_pending_vpn_state_sync", true)
                    }
                }
                // Passed as vpnStateApplied. It is true when a sync was requested while the
                // service was stopped, which is a case where the sync branch above always runs.
                val shouldRecordPendingSync = syncVpnState && !V2RayServiceManager.isRunning()
                recordAppliedState(bootstrap, "refresh_bootstrap", shouldRecordPendingSync)
                if (authenticatedBootstrap.isSuccess) {
                    MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", false)
                    MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", false)
                }
                bootstrap
            }
        }
    }

    suspend fun selectKey(keyId: String): MobileKey = withContext(Dispatchers.IO) {
        selectKeyBlocking(keyId)
    }

    /**
     * Looks the key up in the cached bootstrap, or in a freshly refreshed one when nothing is
     * cached. It asks the backend for the single key only when the key is not listed, then imports
     * the found key into the VPN under the mutex.
     */
    private suspend fun selectKeyBlocking(keyId: String): MobileKey {
        val cachedBootstrap = BackendAuthManager.readBootstrap()
        // Refreshed before the mutex is taken: refreshBootstrap takes it itself, and it is not reentrant.
        val bootstrap = cachedBootstrap ?: BackendAuthManager.refreshBootstrap()
        return BackendAuthManager.mutex.withLock {
            val tokens = BackendAuthManager.readTokens()
                ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
            val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
                ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
            // getKey returns null only for a 2xx reply without a recognisable key. A 404 or other
            // error reply throws from execute with the server's message instead of
            // err_key_not_found.
            val selected = bootstrap.keys.firstOrNull { it.id == keyId }
                ?: BackendAuthManager.getKey(freshTokens.accessToken, keyId)
                ?: throw MobileApiException(404, BackendAuthManager.localized(R.string.err_key_not_found))
            // The import can wait 3 and then 6 seconds between its retries, plus network time, and
            // every other mutex user waits that long too. The key id is stored only after the
            // import succeeds.
            BackendAuthManager.importKeyIntoVpn(selected)
            MmkvManager.encodeSettings("pref_auth_selected_key_id", selected.id)
            selected
        }
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        logoutBlocking()
    }

    /**
     * Local state is cleared first, under the mutex, so the device is signed out even if the
     * network calls below fail. Both requests run after the lock is released.
     */
    private suspend fun logoutBlocking(): Result<Unit> {
        var accessToken: String?
        var refreshToken: String?
        var tokens: AuthTokens? = null
        // The push token is read inside the lock, before clearAuthState empties that setting.
        val storedPushToken = mutex.withLock {
            tokens = readTokens()
            accessToken = tokens?.accessToken
            val pushToken = MmkvManager.decodeSettingsString("pref_push_last_token")
            refreshToken = tokens?.refreshToken
            clearAuthState()
            clearImportedVpnState()
            pushToken
        }

        // Best-effort push token unregistration; failures are ignored.
        runCatching {
            // The request uses the access token as stored, without a refresh, because the local
            // tokens are already gone. A missing access token or push token skips the unregister
            // call.
            val localAccessToken = accessToken?.takeIf { it.isNotBlank() } ?: return@runCatching
            val pushToken = storedPushToken?.takeIf { it.isNotBlank() } ?: return@runCatching
            val payload = JSONObject()
                .put("push_token", pushToken)
                .toString()
            val request = Request.Builder()
                .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $localAccessToken")
                .build()
            execute(publicClient, request)
        }

        // The private logout swallows the failure of its own request, so a failed server-side
        // revocation does not show up in the returned Result.
        return runCatching {
            logout(accessToken, refreshToken)
        }
    }

    // Local state is cleared at once; the server-side revocation runs in the background.
    fun logoutAsync() {
        // Reads the raw settings without the mutex and without checking expiry, then clears local
        // state at once, so the caller sees a signed-out app before any network call.
        val accessToken = MmkvManager.decodeSettingsString("pref_auth_access_token")
        val refreshToken = MmkvManager.decodeSettingsString("pref_auth_refresh_token")
        val pushToken = MmkvManager.decodeSettingsString("pref_push_last_token")
        clearAuthState()
        clearImportedVpnState()
        // The job runs on a new scope that belongs to no caller, so leaving a screen does not
        // cancel the revocation. SupervisorJob keeps a failure in the job from spreading to any
        // parent.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            revokeSessionBlocking(accessToken, pushToken, refreshToken)
        }
    }

    /**
     * Makes the same two best-effort calls as logoutBlocking: unregister the push token first,
     * then revoke the session. Each call is wrapped on its own, so one failure does not skip the
     * other.
     */
    private suspend fun revokeSessionBlocking(
        accessToken: String?,
        pushToken: String?,
        refreshToken: String?
    ) {
        // Best-effort push token unregistration; failures are ignored.
        runCatching {
            val localAccessToken = accessToken?.takeIf { it.isNotBlank() } ?: return@runCatching
            val localPushToken = pushToken?.takeIf { it.isNotBlank() } ?: return@runCatching
            val payload = JSONObject()
                .put("push_token", localPushToken)
                .toString()
            val request = Request.Builder()
                .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $localAccessToken")
                .build()
            execute(publicClient, request)
        }
        runCatching {
            logout(accessToken, refreshToken)
        }
    }

    suspend fun invalidateSession(clearVpnState: Boolean = false) {
        withContext(Dispatchers.IO) {
            invalidateSessionBlocking(clearVpnState)
        }
    }

    /**
     * Works only on local state; no server call is made. Imported VPN subscriptions and servers
     * stay unless clearVpnState is true, and MmkvManager.selectServer is not changed.
     */
    private suspend fun invalidateSessionBlocking(
        clearVpnState: Boolean,
    ) {
        mutex.withLock {
            clearAuthState()
            if (clearVpnState) {
                clearImportedVpnState()
            }
        }
    }

    suspend fun getPushConfig(): MobilePushConfig = withContext(Dispatchers.IO) {
        getPushConfigBlocking()
    }

    /**
     * Needs a session and may refresh the tokens, but does not take the mutex. A reply without a
     * push object yields a disabled config with no project id.
     */
    private suspend fun getPushConfigBlocking(): MobilePushConfig = withContext(Dispatchers.IO) {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val data = execute(
            publicClient,
            Request.Builder()
                .url(AppConfig.MOBILE_PUSH_CONFIG_URL)
                .get()
                .header("Authorization", "Bearer ${fresh.accessToken}")
                .build()
        ).json.optJSONObject("push") ?: JSONObject()
        MobilePushConfig(
            data.optBoolean("enabled", false),
            data.optNullableString("project_id")
        )
    }

    suspend fun registerPushToken(
        pushToken: String,
        platform: String = "android",
        appVersion: String? = null,
        deviceName: String? = null
    ): Any = withContext(Dispatchers.IO) {
        registerPushTokenBlocking(pushToken, platform, appVersion, deviceName)
    }

    /**
     * A blank token returns at once, before the session check, so it never throws 401. The token,
     * and the user id from the cached bootstrap or -1 when there is no user, are stored only after
     * the request succeeds, since execute throws on any non-2xx reply.
     */
    private suspend fun registerPushTokenBlocking(
        pushToken: String,
        platform: String,
        appVersion: String?,
        deviceName: String?
    ) {
        val normalizedToken = pushToken.trim()
        if (normalizedToken.isBlank()) return
        mutex.withLock {
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

            val payload = JSONObject()
                .put("push_token", normalizedToken)
                .put("platform", platform)
            if (!appVersion.isNullOrBlank()) {
                payload.put("app_version", appVersion)
            }
            if (!deviceName.isNullOrBlank()) {
                payload.put("device_name", deviceName)
            }

            execute(
                publicClient,
                Request.Builder()
                    .url(AppConfig.MOBILE_PUSH_REGISTER_URL)
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer ${freshTokens.accessToken}")
                    .build(),
            )

            MmkvManager.encodeSettings("pref_push_last_token", normalizedToken)
            MmkvManager.encodeSettings(
                "pref_push_last_registered_user_id",
                readBootstrap()?.user?.webUserId ?: -1L,
            )
        }
    }

    suspend fun unregisterPushToken(pushToken: String) {
        withContext(Dispatchers.IO) {
            unregisterPushTokenBlocking(pushToken)
        }
    }

    /**
     * A blank token or a missing session returns without error. Returning from inside withLock is
     * allowed because withLock is inline and releases the lock in its finally block.
     */
    private suspend fun unregisterPushTokenBlocking(pushToken: String) = withContext(Dispatchers.IO) {
        val token = pushToken.trim()
        if (token.isBlank()) return@withContext
        mutex.withLock {
            val tokens = readTokens()?.let { ensureFreshTokens(it) } ?: return@withContext
            val body = JSONObject()
                .put("push_token", token)
                .toString()
            execute(
                publicClient,
                Request.Builder()
                    .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
                    .post(body.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer ${tokens.accessToken}")
                    .build()
            )
            // Cleared only after a successful request. A failed request throws and keeps the
            // stored token for a later attempt.
            MmkvManager.encodeSettings("pref_push_last_token", "")
            MmkvManager.encodeSettings("pref_push_last_registered_user_id", -1L)
        }
    }

    suspend fun submitClientCrashReport(rawPayload: String): Boolean = withContext(Dispatchers.IO) {
        submitClientCrashReportBlocking(rawPayload)
    }

    /**
     * The payload is sent as given, only trimmed, so it must already be JSON. The bearer header is
     * added only when a session exists and can be renewed. executeRaw is used, so a 401 here does
     * not wipe the session the way execute would. Any failure gives false.
     */
    private suspend fun submitClientCrashReportBlocking(rawPayload: String): Boolean {
        val normalizedPayload = rawPayload.trim()
        if (normalizedPayload.isBlank()) {
            return false
        }
        val requestBuilder = Request.Builder()
            .url(AppConfig.MOBILE_CLIENT_CRASH_URL)
            .post(normalizedPayload.toRequestBody(BackendAuthManager.JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("X-VPNDone-Install-ID", BackendAuthManager.getInstallInstanceId())
        val accessToken = BackendAuthManager.readTokens()?.let { BackendAuthManager.ensureFreshTokens(it) }?.accessToken
        if (accessToken != null) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }
        return runCatching {
            BackendAuthManager.executeRaw(BackendAuthManager.publicClient, requestBuilder.build()).isSuccessful
        }.getOrDefault(false)
    }

    suspend fun submitClientEvents(events: JSONArray): Int = withContext(Dispatchers.IO) {
        submitClientEventsBlocking(events)
    }

    /**
     * Returns the raw HTTP status of the upload, or 0 when the request could not be made, and
     * never throws for transport errors. Uploads without a session carry only the install id
     * header.
     */
    private suspend fun submitClientEventsBlocking(events: JSONArray): Int = withContext(Dispatchers.IO) {
        // Nothing to send: report "no content" without touching the network
        if (events.length() == 0) return@withContext 204
        // Errors while looking up the token are swallowed, so events from a signed-out device are
        // still sent, without Authorization.
        val accessToken = runCatching {
            val tokens = readTokens()?.let { ensureFreshTokens(it) }
            tokens?.accessToken
        }.getOrNull()
        // The batch is wrapped as {"ok":true,"events":[...]}, with the array embedded unchanged.
        val body = JSONObject()
            .put("ok", true)
            .put("events", events)
            .toString()
        val requestBuilder = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/client-event")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
        if (accessToken != null) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }
        runCatching {
            executeRaw(publicClient, requestBuilder.build()).code
        }.getOrDefault(0)
    }

    suspend fun markReviewPromptShown(reason: String): Boolean = withContext(Dispatchers.IO) {
        markReviewPromptShownBlocking(reason)
    }

    /**
     * Tells the backend that the review prompt was shown. A blank reason, no session, or a session
     * that cannot be renewed gives false without a request, and transport and HTTP errors also
     * give false.
     */
    private suspend fun markReviewPromptShownBlocking(reason: String): Boolean {
        if (reason.isBlank()) return false
        return mutex.withLock {
            val current = readTokens() ?: return@withLock false
            val fresh = ensureFreshTokens(current) ?: return@withLock false
            runCatching {
                val response = executeAuthedPost(
                    "/api/mobile/review/mark-shown",
                    fresh.accessToken,
                    JSONObject().put("reason", reason)
                )
                // execute already throws on non-2xx, so the status-based default only matters when
                // a 2xx body has no ok field.
                response.json.optBoolean("ok", response.code in 200..299)
            }.getOrDefault(false)
        }
    }

    // Reading and refreshing the cached bootstrap, applying device counters from incoming events, and
    // building the web URLs for subscriptions, purchases and free keys.
    const val PREF_AUTH_BOOTSTRAP = "pref_auth_bootstrap"
    const val PREF_AUTH_SELECTED_KEY_ID = "pref_auth_selected_key_id"
    const val PREF_BOOTSTRAP_LAST_REFRESH_AT = "pref_auth_bootstrap_last_refresh_at"
    const val PREF_FORCE_BOOTSTRAP_REFRESH_ONCE = "pref_force_bootstrap_refresh_once"
    const val PREF_PUSH_PENDING_BOOTSTRAP_REFRESH = "pref_push_pending_bootstrap_refresh"
    const val PREF_PENDING_VPN_STATE_SYNC = "pref_pending_vpn_state_sync"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. When sanity refreshes are allowed,
     * shouldRefreshBootstrap asks for a refresh once the stored bootstrap is a day old.
     */
    private const val BOOTSTRAP_STALE_REFRESH_MS = 86_400_000L
    private const val MOBILE_MINIAPP_VERSION = "20260312"

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed. In the
     * second case the refresh time is zeroed, so isBootstrapRefreshStale reports stale.
     */
    fun readBootstrap(): MobileBootstrap? {
        val raw = MmkvManager.decodeSettingsString(PREF_AUTH_BOOTSTRAP)
        if (raw.isNullOrBlank()) {
            return null
        }
        // A cached bootstrap that no longer parses is dropped together with its refresh time.
        return runCatching { JsonUtil.fromJson(raw, MobileBootstrap::class.java) }
            .onFailure {
                MmkvManager.encodeSettings(PREF_AUTH_BOOTSTRAP, "")
                MmkvManager.encodeSettings(PREF_BOOTSTRAP_LAST_REFRESH_AT, 0L)
            }
            .getOrNull()
    }

    /**
     * A blank stored id reads as null, the same as no stored id.
     */
    fun getSelectedKeyId(): String? =
        MmkvManager.decodeSettingsString(PREF_AUTH_SELECTED_KEY_ID)?.takeIf { it.isNotBlank() }

    /**
     * Searches only the cached keys list. Returns null when nothing is selected, no bootstrap is
     * cached, or the selected id is not among the keys.
     */
    fun getSelectedKey(): MobileKey? {
        val keyId = getSelectedKeyId() ?: return null
        return readBootstrap()?.keys?.firstOrNull { it.id == keyId }
    }

    fun getBootstrapLastRefreshAt(): Long =
        MmkvManager.decodeSettingsLong(PREF_BOOTSTRAP_LAST_REFRESH_AT, 0L)

    /**
     * A missing or zero refresh time always counts as stale. Example with a ttlMs of 24 hours: a
     * refresh 25 hours ago gives true, and one 2 hours ago gives false.
     */
    fun isBootstrapRefreshStale(ttlMs: Long): Boolean {
        val lastRefreshAt = getBootstrapLastRefreshAt()
        if (lastRefreshAt <= 0L) {
            return true
        }
        return System.currentTimeMillis() - lastRefreshAt >= ttlMs
    }

    /**
     * Each check can force a refresh by itself, and the first one that matches returns true.
     * Example with default arguments: a cached bootstrap with keys, no flags set and a refresh two
     * hours ago gives false; the same cache with the push refresh flag set gives true.
     */
    fun shouldRefreshBootstrap(
        requireUser: Boolean = false,
        requireKeys: Boolean = false,
        requireDeviceCounters: Boolean = false,
        requirePlans: Boolean = false,
        requireReferralProgram: Boolean = false,
        includePendingVpnSync: Boolean = true,
        allowSanityRefresh: Boolean = true,
    ): Boolean {
        // A missing cached bootstrap always needs a refresh, including one that readBootstrap just
        // discarded as unparseable.
        val bootstrap = readBootstrap() ?: return true
        if (requireUser && bootstrap.user == null) {
            return true
        }
        if (requireKeys && bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()) {
            return true
        }
        // A key counts as lacking counters only when all three counters are null; one known
        // counter is enough.
        if (requireDeviceCounters && bootstrap.keys.any { key ->
                key.usedDevices == null && key.maxDevices == null && key.availableDevices == null
            }
        ) {
            return true
        }
        if (requirePlans && bootstrap.plans.isEmpty()) {
            return true
        }
        if (requireReferralProgram && bootstrap.referralProgram == null) {
            return true
        }
        // refreshBootstrap sets this back to false only after a fetch that returned, so it stays
        // true across failed refreshes.
        if (MmkvManager.decodeSettingsBool(PREF_FORCE_BOOTSTRAP_REFRESH_ONCE, false)) {
            return true
        }
        if (MmkvManager.decodeSettingsBool(PREF_PUSH_PENDING_BOOTSTRAP_REFRESH, false)) {
            return true
        }
        if (includePendingVpnSync && MmkvManager.decodeSettingsBool(PREF_PENDING_VPN_STATE_SYNC, false)) {
            return true
        }
        if (allowSanityRefresh && isBootstrapRefreshStale(BOOTSTRAP_STALE_REFRESH_MS)) {
            return true
        }
        return false
    }

    /**
     * Uses the same all-three-null test as shouldRefreshBootstrap, without the other conditions.
     * No cached bootstrap gives false.
     */
    fun hasMissingDeviceCounters(): Boolean {
        val bootstrap = readBootstrap() ?: return false
        return bootstrap.keys.any { key ->
            key.usedDevices == null && key.maxDevices == null && key.availableDevices == null
        }
    }

    /**
     * Applies device counts from a pushed event to the cached bootstrap, with no network call and
     * without the mutex. It returns false when the data is not JSON, names no key, carries no
     * counter, no bootstrap is cached, or no key or subscription matches. It returns true on any
     * match, whether or not a value changed.
     */
    fun applyDeviceCountersFromEvent(rawData: String?): Boolean {
        val json = runCatching { JSONObject(rawData.orEmpty()) }.getOrNull() ?: return false
        // The counters may sit in a payload object, in a payload or payload_json field that holds
        // JSON text, in data, or at the top level, tried in that order.
        val payload = json.optJSONObject("payload")
            ?: json.optJsonObjectString("payload")
            ?: json.optJsonObjectString("payload_json")
            ?: json.optJSONObject("data")
            ?: json
        // Both the snake_case and camelCase field names are accepted, looked up in the payload
        // first and then at the top level.
        val keyId = payload.optNullableString("key_id")
            ?: payload.optNullableString("keyId")
            ?: json.optNullableString("key_id")
            ?: json.optNullableString("keyId")
            ?: return false
        val diagnostics = payload.optFlexibleObject("diagnostics") ?: json.optFlexibleObject("diagnostics")

        // Each counter is looked up in the payload, then in its diagnostics object, then at the
        // top level, under several field names each. Every lookup also checks the device_counters,
        // devices and hwid containers through optDeviceCounter.
        val usedDevices = payload.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
            ?: diagnostics?.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
            ?: json.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
        val maxDevices = payload.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
            ?: diagnostics?.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
            ?: json.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
        val availableDevices = payload.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")
            ?: diagnostics?.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")
            ?: json.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")

        if (usedDevices == null && maxDevices == null && availableDevices == null) {
            return false
        }

        // withSynthesizedKeys gives accounts that have only subscriptions keys named
        // subscription:<id> to match against, and those synthesized keys are stored along with the
        // update.
        val bootstrap = readBootstrap()?.withSynthesizedKeys() ?: return false
        val numericKeyId = keyId.toLongOrNull()
        var changed = false
        var matched = false
        // A record matches by exact id, by the subscription:<id> form, or by numeric value.
        // Example: key_id "42" matches a key "subscription:42" and a subscription "42", and also a
        // key "042", since both parse to 42.
        val updatedKeys = bootstrap.keys.map { key ->
            val matchesKey = key.id == keyId || key.id == "subscription:$keyId" ||
                (numericKeyId != null && key.id.toLongOrNull() == numericKeyId)
            if (!matchesKey) {
                key
            } else {
                matched = true
                // Counters that are absent from the event keep their stored values. An explicit
                // available count, from the event or else the stored one, takes precedence over
                // the value deriveAvailableDevices would compute from max minus used.
                val nextUsed = usedDevices ?: key.usedDevices
                val nextMax = maxDevices ?: key.maxDevices
                val nextAvailable = deriveAvailableDevices(
                    nextUsed,
                    nextMax,
                    availableDevices ?: key.availableDevices
                )
                // Only records that changed are copied, and the changed flag decides below whether
                // anything is written.
                if (nextUsed != key.usedDevices || nextMax != key.maxDevices || nextAvailable != key.availableDevices) {
                    changed = true
                    key.copy(
                        usedDevices = nextUsed,
                        maxDevices = nextMax,
                        availableDevices = nextAvailable,
                    )
                } else {
                    key
                }
            }
        }
        // Subscriptions are matched and updated with the same rules as keys, so both views of one
        // account stay in step.
        val updatedSubscriptions = bootstrap.subscriptions.map { subscription ->
            val matchesSubscription =
                subscription.id == keyId ||
                    subscription.id == "subscription:$keyId" ||
                    (numericKeyId != null && subscription.id.toLongOrNull() == numericKeyId)
            if (!matchesSubscription) {
                subscription
            } else {
                matched = true
                val nextUsed = usedDevices ?: subscription.usedDevices
                val nextMax = maxDevices ?: subscription.maxDevices
                val nextAvailable = deriveAvailableDevices(
                    nextUsed,
                    nextMax,
                    availableDevices ?: subscription.availableDevices
                )
                if (nextUsed != subscription.usedDevices ||
                    nextMax != subscription.maxDevices ||
                    nextAvailable != subscription.availableDevices
                ) {
                    changed = true
                    subscription.copy(
                        usedDevices = nextUsed,
                        maxDevices = nextMax,
                        availableDevices = nextAvailable,
                    )
                } else {
                    subscription
                }
            }
        }
        if (!matched) {
            return false
        }
        // A matched event with no new values is only recorded and still returns true, so the
        // caller treats it as handled.
        if (!changed) {
            ClientCrashReportManager.recordAction(
                "device_counters_payload_seen",
                "key_id" to keyId,
                "used_devices" to (usedDevices ?: -1),
                "max_devices" to (maxDevices ?: -1),
                "available_devices" to (availableDevices ?: -1),
            )
            return true
        }
        // Stores both updated lists. writeBootstrap also stamps the bootstrap refresh time with
        // the current time.
        writeBootstrap(
            bootstrap.copy(
                keys = updatedKeys,
                subscriptions = updatedSubscriptions,
            )
        )
        ClientCrashReportManager.recordAction(
            "device_counters_payload_applied",
            "key_id" to keyId,
            "used_devices" to (usedDevices ?: -1),
            "max_devices" to (maxDevices ?: -1),
            "available_devices" to (availableDevices ?: -1),
        )
        return true
    }

    /**
     * Reads fields that hold a JSON object serialized into a string. Text that is not a JSON
     * object gives null.
     */
    private fun JSONObject.optJsonObjectString(name: String): JSONObject? =
        optNullableString(name)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }

    fun buildRenewalUrl(key: MobileKey): String {
        return buildPurchaseUrl(key = key)
    }

    /**
     * Builds a relative path to the web subscription page. Example: a selected key "17" gives
     * /subscribe?extend_key_id=17, while "subscription:17", "0" or no key give /subscribe alone.
     */
    fun buildSubscriptionManagementPath(selectedKey: MobileKey? = getSelectedKey()): String {
        val renewalKeyId = selectedKey?.id?.toIntOrNull()?.takeIf { it > 0 }
        return Uri.parse("/subscribe")
            .buildUpon()
            .apply {
                if (renewalKeyId != null) {
                    appendQueryParameter("extend_key_id", renewalKeyId.toString())
                }
            }
            .build()
            .toString()
    }

    /**
     * Example: key "17", plan 3 and method "card" add
     * extend_key_id=17&plan_id=3&method=card&source=android_app to the subscribe URL. Any key id
     * that parses as an Int is sent, a plan id only when it is positive, and a blank payment
     * method is left out.
     */
    fun buildPurchaseUrl(key: MobileKey? = null, plan: MobilePlan? = null, paymentMethod: String? = null): String {
        val renewalKeyId = key?.id?.toIntOrNull()
        val normalizedPaymentMethod = paymentMethod?.takeIf { it.isNotBlank() }
        return Uri.parse(AppConfig.MOBILE_SITE_SUBSCRIBE_URL).buildUpon().apply {
            if (renewalKeyId != null) appendQueryParameter("extend_key_id", renewalKeyId.toString())
            if (plan?.id != null && plan.id > 0) appendQueryParameter("plan_id", plan.id.toString())
            if (normalizedPaymentMethod != null) appendQueryParameter("method", normalizedPaymentMethod)
            appendQueryParameter("source", "android_app")
        }.build().toString()
    }

    fun buildLinkTelegramUrl(): String {
        return AppConfig.MOBILE_SITE_LINK_TELEGRAM_URL
    }

    fun buildProfileUrl(): String {
        return AppConfig.MOBILE_SITE_PROFILE_URL
    }

    /**
     * Without a Telegram id in the cached user, the free-key flow cannot run, so the link-Telegram
     * page is returned instead. Otherwise the mini-app URL gets userid, mver and, for a numeric
     * key id, key_id.
     */
    fun buildFreeKeyUrl(key: MobileKey? = null): String {
        val telegramId = readBootstrap()?.user?.telegramId ?: return AppConfig.MOBILE_SITE_LINK_TELEGRAM_URL
        val freeKeyId = key?.id?.toIntOrNull()
        return Uri.parse(AppConfig.MOBILE_MINIAPP_URL).buildUpon().apply {
            appendQueryParameter("userid", telegramId.toString())
            appendQueryParameter("mver", MOBILE_MINIAPP_VERSION)
            if (freeKeyId != null) appendQueryParameter("key_id", freeKeyId.toString())
        }.build().toString()
    }

    // Plan selection for purchase, the bonus state and spend calls, the payment and
    // promo code calls, the trial and login code calls, and the cached login code read.

    // Plans on the selected key's host come first, then the rest in display order
    fun getPlansForPurchase(selectedKey: MobileKey?): List<MobilePlan> {
        // Example: with the selected key on host "de" and plans for de and nl, the de plans come
        // first in display order, then the rest. A blank host or no matching plan returns the
        // plain display order, and no cached plans give an empty list.
        val plans = readBootstrap()?.plans?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val sorted = sortedForDisplay(plans)
        val host = selectedKey?.hostName?.trim().orEmpty()
        if (host.isNotBlank()) {
            val preferred = sorted.filter { it.hostName?.trim().equals(host, ignoreCase = true) }
            if (preferred.isNotEmpty()) {
                // Plans are compared by id, so a preferred plan is not listed twice.
                return preferred + sorted.filterNot { plan -> preferred.any { it.id == plan.id } }
            }
        }
        return sorted
    }

    /**
     * Plans priced at zero or below are ignored, so a free plan is never the cheapest. Returns
     * null when no plan remains.
     */
    fun getCheapestPlanForPurchase(selectedKey: MobileKey? = null): MobilePlan? =
        getPlansForPurchase(selectedKey).filter { it.priceRub > 0.0 }.minByOrNull { it.priceRub }

    suspend fun fetchMiniAppState(): MiniAppState? = withContext(Dispatchers.IO) {
        fetchMiniAppStateOnce()
    }

    /**
     * Reads the mini-app state for the Telegram-linked user, without a bearer token. Null means no
     * Telegram id is cached; HTTP and transport errors throw.
     */
    private suspend fun fetchMiniAppStateOnce(): MiniAppState? = withContext(Dispatchers.IO) {
        val telegramId = BackendAuthManager.readBootstrap()?.user?.telegramId ?: return@withContext null
        val response = BackendAuthManager.execute(
            BackendAuthManager.publicClient,
            Request.Builder()
                .url("${AppConfig.MOBILE_MINIAPP_URL}/api/state?userid=$telegramId")
                .get()
                .build()
        )
        // The trial counts as used when any of the three flags reads as true by
        // optBooleanFlexible's rules.
        val trialUsed = BackendAuthManager.optBooleanFlexible(response.json, "trial_used") ||
            BackendAuthManager.optBooleanFlexible(response.json, "trial_activated") ||
            BackendAuthManager.optBooleanFlexible(response.json, "free_trial_used")
        MiniAppState(
            bonusBalance = response.json.optDouble("bonus_balance", 0.0),
            trialUsed = trialUsed,
        )
    }

    suspend fun fetchBonusState(): BonusState? = withContext(Dispatchers.IO) {
        // The call only reads data, so the retry loop with pool eviction can repeat it.
        BackendAuthManager.withReadRetry {
            BackendAuthManager.fetchBonusStateOnce()
        }
    }

    /**
     * Telegram-linked accounts read the mini-app state, which lists the keys that bonus days can
     * go to. Other accounts read the authed bonus endpoint, which gives only the balance, so their
     * key list is empty. Null means no cached user or, on the second path, no usable session.
     */
    private suspend fun fetchBonusStateOnce(): BonusState? {
        val user = readBootstrap()?.user ?: return null
        // The let block always returns from the function, so the run block below executes only
        // when telegramId is null.
        user.telegramId?.let { telegramId ->
            val response = execute(
                publicClient,
                Request.Builder()
                    .url("${AppConfig.MOBILE_MINIAPP_URL}/api/state?userid=$telegramId")
                    .get()
                    .build(),
            )
            val keysArray = response.json.optJSONArray("keys")
            val availableKeys = mutableListOf<BonusKeyOption>()
            if (keysArray != null) {
                for (i in 0 until keysArray.length()) {
                    val item = keysArray.optJSONObject(i) ?: continue
                    // Entries without a positive key_id are skipped.
                    val keyId = item.optInt("key_id", 0).takeIf { it > 0 }?.toString() ?: continue
                    val rawTitle = item.optNullableString("key_name") ?: item.optNullableString("email") ?: item.optNullableString("host_name")
                    // A key counts as free when is_free reads as true or its name contains
                    // "bot.local" or "free" in any letter case.
                    val isFree = item.optBooleanFlexible("is_free")
                        || item.optNullableString("key_name")?.contains("bot.local", ignoreCase = true) == true
                        || item.optNullableString("key_name")?.contains("free", ignoreCase = true) == true
                    availableKeys.add(
                        BonusKeyOption(
                            id = item.optInt("key_id", 0),
                            title = formatKeyDisplayTitle(keyId, rawTitle, item.optNullableString("host_name"), isFree),
                            isActive = item.optBooleanFlexible("is_active"),
                            hostName = item.optNullableString("host_name"),
                            isFree = isFree,
                        ),
                    )
                }
            }
            // The day cost defaults to 10 bonus points when the reply has none. Keys are listed
            // active first, then by ascending id.
            return BonusState(
                bonusBalance = response.json.optDouble("bonus_balance", 0.0),
                dayCostBonus = response.json.optInt("day_cost_bonus", 10),
                keys = availableKeys.sortedWith(compareByDescending<BonusKeyOption> { it.isActive }.thenBy { it.id }),
            )
        } ?: run {
            val tokens = readTokens()?.let(::ensureFreshTokens) ?: return null
            val response = execute(
                publicClient,
                Request.Builder()
                    .url(AppConfig.MOBILE_BONUS_STATE_URL)
                    .get()
                    .header("Authorization", "Bearer ${tokens.accessToken}")
                    .build(),
            )
            return BonusState(
                bonusBalance = response.json.optDouble("bonus_balance", 0.0),
                dayCostBonus = response.json.optInt("day_cost_bonus", 10),
                keys = emptyList(),
            )
        }
    }

    suspend fun spendBonusDays(
        bonusAmount: Int,
        mode: String,
        keyId: Int? = null,
    ): BonusSpendResult = withContext(Dispatchers.IO) { spendBonusDaysOnce(bonusAmount, mode, keyId) }

    /**
     * Spends bonus points for days on an existing key or on a new one. Telegram-linked users post
     * a form to the mini-app, identified by userid and without a bearer token; other users post to
     * the authed bonus endpoint.
     */
    private suspend fun spendBonusDaysOnce(
        bonusAmount: Int,
        mode: String,
        keyId: Int?,
    ): BonusSpendResult {
        val bootstrap = readBootstrap()
        val user = bootstrap?.user
            ?: throw MobileApiException(400, localized(R.string.err_no_account_data))
        val telegramId = user.telegramId
        // Telegram-linked accounts spend bonus days through the mini-app endpoint
        if (telegramId != null) {
            val formBuilder = FormBody.Builder()
                .add("userid", telegramId.toString())
                .add("bonus_amount", bonusAmount.toString())
            // On the mini-app path any mode other than "new" is treated as extending a key, so a
            // key id is required, and without one it throws 400 before any request.
            if (mode == "new") {
                formBuilder.add("mode", "new")
            } else {
                val targetKeyId = keyId
                    ?: throw MobileApiException(400, localized(R.string.err_choose_key))
                formBuilder.add("key_id", targetKeyId.toString())
            }

            val json = execute(
                publicClient,
                Request.Builder()
                    .url("${AppConfig.MOBILE_MINIAPP_URL}/api/bonus-day")
                    .post(formBuilder.build())
                    .build(),
            ).json

            // Missing reply fields fall back to the request: the charged amount to bonusAmount and
            // the action to mode. A key_id that is zero or absent gives null.
            return BonusSpendResult(
                keyId = json.optInt("key_id").takeIf { it > 0 },
                chargedBonus = json.optInt("charged_bonus", bonusAmount),
                daysAdded = json.optInt("days_added", 0),
                action = json.optString("action", mode),
            )
        }

        val previousTokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val tokens = ensureFreshTokens(previousTokens)
            ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val formBuilder = FormBody.Builder()
            .add("bonus_amount", bonusAmount.toString())
            .add("mode", mode)
        // On this path mode is always sent, and a missing key id for a mode other than "new" is
        // left for the backend to reject.
        if (mode != "new" && keyId != null) {
            formBuilder.add("key_id", keyId.toString())
        }

        val data = execute(
            publicClient,
            Request.Builder()
                .url(AppConfig.MOBILE_BONUS_SPEND_URL)
                .post(formBuilder.build())
                .header("Authorization", "Bearer ${tokens.accessToken}")
                .build(),
        ).json

        return BonusSpendResult(
            keyId = data.optInt("key_id").takeIf { it > 0 },
            chargedBonus = data.optInt("charged_bonus", bonusAmount),
            daysAdded = data.optInt("days_added", 0),
            action = data.optString("action", mode),
        )
    }

    suspend fun createWebSession(nextPath: String): WebSessionBridge =
        withContext(Dispatchers.IO) { createWebSessionOnce(nextPath) }

    /**
     * Creates a backend web session for nextPath. Missing reply fields become empty strings
     * through optString, except the cookie name, which has a fixed default.
     */
    private suspend fun createWebSessionOnce(nextPath: String): WebSessionBridge {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/web-session")
            .post(JSONObject().put("next", nextPath).toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("Content-Type", "application/json")
            .build()

        val response = execute(publicClient, request)
        return WebSessionBridge(
            cookieName = response.json.optString("session_cookie_name", "vpndone_session"),
            sessionId = response.json.optString("session_id"),
            redirectUrl = response.json.optString("redirect_url")
        )
    }

    suspend fun createBrowserLink(nextPath: String): String =
        withContext(Dispatchers.IO) { createBrowserLinkOnce(nextPath) }

    /**
     * Only a redirect URL is accepted; an HTML launch page from createBrowserLaunch also ends in
     * err_no_redirect_url.
     */
    private suspend fun createBrowserLinkOnce(nextPath: String): String {
        return createBrowserLaunch(nextPath).redirectUrl?.takeIf { it.isNotBlank() }
            ?: throw MobileApiException(null, localized(R.string.err_no_redirect_url))
    }

    suspend fun createBrowserLaunch(nextPath: String): BrowserLaunchPayload =
        withContext(Dispatchers.IO) { createBrowserLaunchOnce(nextPath) }

    /**
     * Uses executeRaw and handles the body itself, so a 401 here does not wipe the stored session.
     * The checks run in this order: blank body, HTML detection, JSON parse, then status, so an
     * HTML page is returned as it is even with an error status.
     */
    private suspend fun createBrowserLaunchOnce(nextPath: String): BrowserLaunchPayload {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/browser-link")
            .post(JSONObject().put("next", nextPath).toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("Content-Type", "application/json")
            .build()
        val response = executeRaw(publicClient, request)
        if (response.body.isBlank()) {
            throw MobileApiException(response.code, localized(R.string.err_no_browser_response))
        }
        // The backend may answer with a ready HTML page instead of a JSON redirect
        val trimmed = response.body.trimStart()
        if (trimmed.startsWith("<!doctype html", ignoreCase = true) || trimmed.startsWith("<html", ignoreCase = true)) {
            return BrowserLaunchPayload(html = response.body)
        }
        // A body that is neither HTML nor JSON throws with its status code, whatever that code is.
        val json = runCatching { JSONObject(response.body) }.getOrElse {
            throw MobileApiException(response.code, localized(R.string.err_unexpected_response))
        }
        // The error text is, in order of preference, the localized message for a known error code,
        // then message, then the raw error code, then "HTTP <code>".
        if (!response.isSuccessful) {
            val apiError = localizedApiErrorMessage(json.optNullableString("error"))
                ?: json.optNullableString("message")
                ?: json.optNullableString("error")
                ?: "HTTP ${response.code}"
            throw MobileApiException(response.code, apiError)
        }
        val redirectUrl = json.optString("redirect_url").takeIf { it.isNotBlank() }
            ?: throw MobileApiException(response.code, localized(R.string.err_no_redirect_url))
        return BrowserLaunchPayload(redirectUrl = redirectUrl)
    }

    suspend fun createPaymentUrl(
        action: String,
        method: String,
        planId: Int? = null,
        keyId: Int? = null,
        amountRub: Double? = null,
        promoCode: String? = null,
    ): String = createPayment(
        action = action,
        method = method,
        planId = planId,
        keyId = keyId,
        amountRub = amountRub,
        promoCode = promoCode,
    ).url

    suspend fun createPayment(
        action: String,
        method: String,
        planId: Int? = null,
        keyId: Int? = null,
        amountRub: Double? = null,
        promoCode: String? = null,
    ): MobilePaymentLink = withContext(Dispatchers.IO) {
        createPaymentOnce(action, method, planId, keyId, amountRub, promoCode)
    }

    /**
     * Asks the backend for a payment link. Optional fields are added only when given: plan_id,
     * key_id, amount as a double, and a non-blank promo code. A 2xx reply without payment_url
     * still throws, and a blank payment_id becomes null.
     */
    private suspend fun createPaymentOnce(
        action: String,
        method: String,
        planId: Int?,
        keyId: Int?,
        amountRub: Double?,
        promoCode: String?
    ): MobilePaymentLink {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val requestBody = JSONObject()
            .put("action", action)
            .put("method", method)
            .apply {
                if (planId != null) put("plan_id", planId)
                if (keyId != null) put("key_id", keyId)
                if (amountRub != null) put("amount", amountRub)
                promoCode?.takeIf { it.isNotBlank() }?.let { put("promo_code", it) }
            }

        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/payments/create")
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("Content-Type", "application/json")
            .build()

        val response = execute(publicClient, request)
        val paymentUrl = response.json.optString("payment_url")
            .takeIf { it.isNotBlank() }
            ?: throw MobileApiException(response.code, localized(R.string.err_no_payment_url))

        return MobilePaymentLink(
            url = paymentUrl,
            paymentId = response.json.optString("payment_id").takeIf { it.isNotBlank() }
        )
    }

    suspend fun cancelSubscription(subscriptionId: String) {
        withContext(Dispatchers.IO) {
            cancelSubscriptionOnce(subscriptionId)
        }
    }

    /**
     * Cancels a subscription by id. The reply must carry ok true, so a 2xx reply with ok missing
     * or false throws err_subscription_cancel_failed with that status.
     */
    private suspend fun cancelSubscriptionOnce(subscriptionId: String): Unit =
        withContext(Dispatchers.IO) {
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(
                401,
                localized(R.string.err_session_expired),
            )
            val payload = JSONObject().put("subscription_id", subscriptionId)
            val response =
                execute(
                    publicClient,
                    Request.Builder()
                        .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/subscriptions/cancel")
                        .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                        .header("Authorization", "Bearer ${fresh.accessToken}")
                        .header("Content-Type", "application/json")
                        .build(),
                )
            if (!response.json.optBoolean("ok", false)) {
                throw MobileApiException(
                    response.code,
                    localized(R.string.err_subscription_cancel_failed),
                )
            }
        }

    suspend fun previewPromoCode(
        promoCode: String,
        action: String,
        planIds: List<Int>,
        keyId: Int? = null,
    ): PromoPreviewResult = withContext(Dispatchers.IO) {
        previewPromoCodeOnce(promoCode, action, planIds, keyId)
    }

    /**
     * Previews promo prices for the given plans. The code is trimmed and upper-cased with Kotlin's
     * locale-independent uppercase(), so " spring10 " becomes "SPRING10". A blank code or an empty
     * plan list throws 400 before any request.
     */
    private suspend fun previewPromoCodeOnce(
        promoCode: String,
        action: String,
        planIds: List<Int>,
        keyId: Int?
    ): PromoPreviewResult {
        var normalizedPromo = promoCode.trim().uppercase()
        if (normalizedPromo.isBlank()) {
            throw MobileApiException(400, localized(R.string.err_enter_promo))
        }
        if (planIds.isEmpty()) {
            throw MobileApiException(400, localized(R.string.err_no_plans_for_promo))
        }

        val currentTokens = readTokens()
            ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(currentTokens)
            ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val payload = JSONObject()
            .put("promo_code", normalizedPromo)
            .put("action", action)
            .put(
                "plan_ids",
                JSONArray().apply {
                    planIds.forEach { put(it) }
                }
            )
        if (keyId != null) {
            payload.put("key_id", keyId)
        }

        val request = Request.Builder()
            .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/promo/preview")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("Content-Type", "application/json")
            .build()

        val response = execute(publicClient, request)
        // When the reply includes the code, the backend's spelling replaces the local one.
        normalizedPromo = optNullableString(response.json, "promo_code") ?: normalizedPromo
        // Plans are keyed by planId. Entries without a positive id are already dropped, and a
        // repeated id keeps the last entry. An empty map means the promo changes nothing, and the
        // call throws.
        val plans = toPromoPreviewPlans(response.json.optFlexibleArray("plans"))
            .associateBy { it.planId }
        if (plans.isEmpty()) {
            throw MobileApiException(response.code, localized(R.string.err_promo_no_change))
        }

        return PromoPreviewResult(
            normalizedPromo,
            plans
        )
    }

    suspend fun activateTrial(preferredHostName: String? = null): TrialActivationResult =
        withContext(Dispatchers.IO) { activateTrialOnce(preferredHostName) }

    /**
     * Activates the trial for the current session under the auth mutex, imports the
     * resulting key into the VPN and records whether the import succeeded.
     */
    private suspend fun activateTrialOnce(preferredHostName: String?): TrialActivationResult =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
                val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(
                    401,
                    localized(R.string.err_session_expired),
                )
                // An empty JSON object is sent when no preferred host is given.
                val payload = JSONObject().apply {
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
                // The bootstrap is fetched again after activation so the new key appears, and it
                // is stored before the import reads it.
                val activation = fetchBootstrap(fresh.accessToken).withSynthesizedKeys()
                writeBootstrap(activation)
                // The key is resolved in this order: the key object in the reply, then the
                // bootstrap key whose id equals the reply's key_id, then the usual selected-key
                // choice. A key object with no id field throws from toMobileKey instead of moving
                // on to the next option.
                val responseKey = response.json.optJSONObject("key")
                val key = responseKey?.toMobileKey()
                    ?: activation.keys.firstOrNull { it.id == responseKey?.optString("key_id") }
                    ?: resolveSelectedKey(activation)
                    ?: throw MobileApiException(response.code, localized(R.string.err_no_trial_data))
                OnboardingAnalyticsManager.track(
                    context = AngApplication.application,
                    eventType = "trial_activation_response_received",
                    sourceScreen = "backend_auth",
                    keyId = key.id,
                    attrs =
                        JSONObject()
                            .put("has_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                            .put("has_connection_string", !key.connectionString.isNullOrBlank()),
                )
                // An import failure does not fail the activation. The key is still selected, and
                // the failure is only reported as vpnStateApplied false.
                val importResult = runCatching { importKeyIntoVpn(key) }
                MmkvManager.encodeSettings("pref_auth_selected_key_id", key.id)
                // Written again after the import, so the stored bootstrap and its refresh time are
                // the activation copy, even when an import retry stored a newer fetch.
                writeBootstrap(activation)
                recordAppliedState(activation, "trial_activate", importResult.isSuccess, key.id)
                TrialActivationResult(key, activation)
            }
        }

    suspend fun fetchAppLoginCode(forceRefresh: Boolean = false): AppLoginCode = withContext(Dispatchers.IO) {
        fetchAppLoginCodeOnce(forceRefresh)
    }

    /**
     * Returns the app login code and caches its value and expiry. A reply without a code throws,
     * and an expires_at that is not ISO-8601 also throws through toEpochMillis.
     */
    private suspend fun fetchAppLoginCodeOnce(forceRefresh: Boolean): AppLoginCode = withContext(Dispatchers.IO) {
        val tokens = BackendAuthManager.readTokens()
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
        val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

        // A POST asks the backend for a new code, a GET returns the current one
        val response = if (forceRefresh) {
            BackendAuthManager.executeAuthedPost("/api/mobile/auth/app-code", freshTokens.accessToken, JSONObject())
        } else {
            BackendAuthManager.executeAuthed("/api/mobile/auth/app-code", freshTokens.accessToken)
        }

        val appLoginCode = response.json.toAppLoginCode()
            ?: throw MobileApiException(response.code, BackendAuthManager.localized(R.string.err_no_login_code))
        MmkvManager.encodeSettings("pref_app_code_value", appLoginCode.code)
        // Zero is stored when the reply gives no expiry, and readCachedAppLoginCode reads zero
        // back as no expiry.
        MmkvManager.encodeSettings("pref_app_code_expires_at", appLoginCode.expiresAtEpochMillis ?: 0L)
        appLoginCode
    }

    /**
     * Built from the cache only. expiresInSeconds is always 0 because only the absolute expiry is
     * stored, and an expiry that has already passed is not filtered out.
     */
    fun readCachedAppLoginCode(): AppLoginCode? {
        val code = MmkvManager.decodeSettingsString("pref_app_code_value").orEmpty()
        if (code.isBlank()) return null
        return AppLoginCode(
            code,
            0,
            MmkvManager.decodeSettingsLong("pref_app_code_expires_at", 0L).takeIf { it > 0L },
        )
    }

    suspend fun fetchWheelStatus(): WheelStatus = withContext(Dispatchers.IO) {
        fetchWheelStatusIo()
    }

    private suspend fun fetchWheelStatusIo(): WheelStatus = withContext(Dispatchers.IO) {
        // The token lookup is inside the retry, so each attempt checks the session again. Errors
        // such as a 401 are retried too before they are rethrown.
        withReadRetry {
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
            val body = executeAuthed("/api/mobile/wheel/status", fresh.accessToken).json
            body.toWheelStatus()
        }
    }

    suspend fun fetchWheelHistory(): List<WheelHistoryEntry> = withContext(Dispatchers.IO) {
        fetchWheelHistoryIo()
    }

    private suspend fun fetchWheelHistoryIo(): List<WheelHistoryEntry> = withContext(Dispatchers.IO) {
        withReadRetry {
            val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
            val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
            val body = executeAuthed("/api/mobile/wheel/history", fresh.accessToken).json
            body.optFlexibleArray("items").toWheelHistoryEntries()
        }
    }

    suspend fun spinWheel(): WheelPrize = withContext(Dispatchers.IO) {
        spinWheelIo()
    }

    /**
     * Spins the wheel once and returns the prize. It is not wrapped in withReadRetry, because
     * repeating the POST could spin twice. A reply without prize_type throws the generic wheel
     * error.
     */
    private suspend fun spinWheelIo(): WheelPrize {
        val previousTokens = readTokens()
            ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val tokens = ensureFreshTokens(previousTokens)
            ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val spinResponse = executeAuthedPost(
            path = "/api/mobile/wheel/spin",
            accessToken = tokens.accessToken,
            body = JSONObject(),
        )

        if (spinResponse.code == 409) {
            throw MobileApiException(409, localized(R.string.brand_wheel_cooldown_error))
        }

        return spinResponse.json.toWheelPrize()
            ?: throw MobileApiException(
                spinResponse.code,
                localized(R.string.brand_wheel_error_generic),
            )
    }

    suspend fun setWheelReminderEnabled(enabled: Boolean) {
        withContext(Dispatchers.IO) {
            setWheelReminderEnabledIo(enabled)
        }
    }

    /**
     * Turns the wheel reminder on or off. The reply must carry ok true; otherwise the generic
     * wheel error is thrown with the reply's status.
     */
    private suspend fun setWheelReminderEnabledIo(enabled: Boolean) {
        val tokens = BackendAuthManager.readTokens()
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
        val fresh = BackendAuthManager.ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
        val response = BackendAuthManager.executeAuthedPost(
            "/api/mobile/wheel/remind",
            fresh.accessToken,
            JSONObject().put("enabled", enabled)
        )
        if (!response.json.optBoolean("ok", false)) {
            throw MobileApiException(response.code, BackendAuthManager.localized(R.string.brand_wheel_error_generic))
        }
    }

    suspend fun fetchSupportTickets(): List<SupportTicket> = withContext(Dispatchers.IO) {
        fetchSupportTicketsIo()
    }

    private suspend fun fetchSupportTicketsIo(): List<SupportTicket> = withContext(Dispatchers.IO) {
        val tokens = BackendAuthManager.readTokens()
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
        val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

        val response = BackendAuthManager.executeAuthed("/api/mobile/support/tickets", freshTokens.accessToken)
        // The tickets array may come directly or wrapped in an object's items, results, data or
        // list field. A missing array gives an empty list.
        BackendAuthManager.optFlexibleArray(response.json, "tickets").toSupportTickets()
    }

    suspend fun fetchSupportThread(ticketId: Int): SupportThread = withContext(Dispatchers.IO) {
        fetchSupportThreadIo(ticketId)
    }

    private suspend fun fetchSupportThreadIo(ticketId: Int): SupportThread = withContext(Dispatchers.IO) {
        val tokens = BackendAuthManager.readTokens()
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
        val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

        // The ticket id is placed straight into the path. A reply without a recognisable ticket
        // throws err_no_ticket_data.
        val response = BackendAuthManager.executeAuthed("/api/mobile/support/tickets/$ticketId", freshTokens.accessToken)
        response.json.toSupportThread()
            ?: throw MobileApiException(response.code, BackendAuthManager.localized(R.string.err_no_ticket_data))
    }

    suspend fun createSupportTicket(
        subject: String,
        message: String,
        imageBytes: ByteArray? = null,
        imageFileName: String? = null,
        imageMimeType: String? = null
    ): SupportThread = withContext(Dispatchers.IO) {
        createSupportTicketIo(
            subject = subject,
            message = message,
            imageBytes = imageBytes,
            imageFileName = imageFileName,
            imageMimeType = imageMimeType
        )
    }

    private suspend fun createSupportTicketIo(
        imageBytes: ByteArray?,
        imageMimeType: String?,
        subject: String,
        message: String,
        imageFileName: String?
    ): SupportThread {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        // An image is sent only when both the bytes and a non-blank MIME type are given; otherwise
        // a plain JSON body is sent and any bytes are dropped. A missing file name defaults to
        // support_image.jpg.
        val response = if (imageBytes != null && !imageMimeType.isNullOrBlank()) {
            executeAuthedMultipart(
                path = "/api/mobile/support/tickets",
                accessToken = freshTokens.accessToken,
                fields = mapOf(
                    "subject" to subject,
                    "message" to message
                ),
                fileField = "image",
                fileName = imageFileName ?: "support_image.jpg",
                fileBytes = imageBytes,
                mimeType = imageMimeType
            )
        } else {
            executeAuthedPost(
                path = "/api/mobile/support/tickets",
                accessToken = freshTokens.accessToken,
                body = JSONObject()
                    .put("subject", subject)
                    .put("message", message)
            )
        }

        // When the reply already contains the thread, it is returned without another request.
        response.json.toSupportThread()?.let { return it }

        // Fall back to loading the thread by the id of the created ticket
        val ticketId = optFlexibleObject(response.json, "ticket")?.optInt("ticket_id", 0)
            ?: response.json.optInt("ticket_id", 0)
        // The ticket id comes from a nested ticket object, or from the top level when there is no
        // such object. When a ticket object exists, only its id is used, even if it is zero. Zero
        // or below means the reply named no ticket, and the call throws.
        if (ticketId <= 0) {
            throw MobileApiException(response.code, localized(R.string.err_no_created_ticket))
        }
        // fetchSupportThread runs as a second request and is not retried, so a failure there
        // throws even though the ticket was created.
        return fetchSupportThread(ticketId)
    }

    suspend fun sendSupportMessage(
        ticketId: Int,
        message: String,
        imageBytes: ByteArray? = null,
        imageFileName: String? = null,
        imageMimeType: String? = null
    ): SupportThread = withContext(Dispatchers.IO) {
        sendSupportMessageIo(
            ticketId = ticketId,
            message = message,
            imageBytes = imageBytes,
            imageFileName = imageFileName,
            imageMimeType = imageMimeType
        )
    }

    private suspend fun sendSupportMessageIo(
        imageBytes: ByteArray?,
        imageMimeType: String?,
        ticketId: Int,
        message: String,
        imageFileName: String?
    ): SupportThread {
        val tokens = BackendAuthManager.readTokens()
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
        val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
        val response = if (imageBytes != null && !imageMimeType.isNullOrBlank()) {
            BackendAuthManager.executeAuthedMultipart(
                "/api/mobile/support/tickets/${ticketId}/messages",
                freshTokens.accessToken,
                mapOf("message" to message),
                "image",
                imageFileName ?: "support_image.jpg",
                imageBytes,
                imageMimeType
            )
        } else {
            BackendAuthManager.executeAuthedPost(
                "/api/mobile/support/tickets/${ticketId}/messages",
                freshTokens.accessToken,
                JSONObject()
                    .put("message", message)
            )
        }
        // The same message and image rules as createSupportTicket apply. When the reply lacks the
        // thread, it is fetched by ticket id.
        return response.json.toSupportThread() ?: BackendAuthManager.fetchSupportThread(ticketId)
    }

    suspend fun getLoginPublicConfig(preferCache: Boolean = false): MobilePublicConfig = withContext(Dispatchers.IO) {
        getLoginPublicConfigIo(preferCache = preferCache)
    }

    /**
     * Returns the sign-in config in three steps. preferCache returns any cached copy regardless of
     * age; a copy stamped within ten minutes is returned without a request; otherwise the config
     * is fetched from the network and stored.
     */
    private suspend fun getLoginPublicConfigIo(preferCache: Boolean): MobilePublicConfig =
        withContext(Dispatchers.IO) {
            val cached = readPublicConfig()
            if (preferCache && cached != null) {
                return@withContext cached
            }

            if (cached != null && isPublicConfigFresh(MIN_PUBLIC_CONFIG_FETCH_INTERVAL_MS)) {
                return@withContext cached
            }

            // A failed fetch falls back to the cached config, if any.
            val fresh = runCatching { getPublicConfig() }.getOrNull() ?: cached
            ?: throw MobileApiException(null, localized(R.string.err_no_auth_settings))
            // The stored copy is written again even when the stale cache was used after a failed
            // fetch, so its stamp counts as fresh for the next ten minutes.
            writePublicConfig(fresh)
            fresh
        }

    // `withReadRetry` retries a read call a couple of times with a short growing backoff,
    // and evicts the HTTP connection pools before each retry so the next attempt opens a
    // brand-new socket instead of reusing a broken one.
    //
    // A retry repeats the call, so it should only wrap idempotent reads, not side-effecting
    // calls like a ticket create or message send.
    private suspend fun <T> withReadRetry(block: suspend () -> T): T {
        // Makes three attempts in all. Example: the first call fails, the loop waits 400 ms and
        // evicts the pools; the second call fails, it waits 1,500 ms and evicts again; the third
        // call fails and its error is thrown.
        val delaysMs = longArrayOf(400, 1500)
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (error: Exception) {
                // Cancellation is never retried. executeRaw turns cancelled OkHttp calls into
                // CancellationException, so those also stop here at once.
                if (error is CancellationException) throw error
                if (attempt >= delaysMs.size) throw error
                delay(delaysMs[attempt])
                attempt++
                // Drop any pooled connections that may point at a dead path.
                evictConnectionPools()
            }
        }
    }

    /**
     * Used by the Telegram flows when no public config has ever been cached. Fields not named here
     * keep the MobilePublicConfig constructor defaults.
     */
    private fun buildFallbackPublicConfig(): MobilePublicConfig {
        // Trimmed only for building the stream URL, so a base of "base/" gives
        // "base/api/mobile/events/stream" with no double slash. The baseUrl field keeps the value
        // exactly as configured.
        val apiBase = AppConfig.MOBILE_API_BASE_URL.trimEnd('/')
        return MobilePublicConfig(
            baseUrl = AppConfig.MOBILE_API_BASE_URL,
            passwordEnabled = true,
            telegramEnabled = true,
            telegramBotUsername = null,
            telegramAuthUrl = AppConfig.MOBILE_TELEGRAM_AUTH_URL,
            telegramRedirectUri = "vpndone://auth/telegram",
            eventStreamEnabled = true,
            eventStreamUrl = "$apiBase/api/mobile/events/stream"
        )
    }

    /**
     * Accepts the code wrapped in data, result or payload, or at the top level. No code gives
     * null, and a missing expires_in becomes 0.
     */
    private fun JSONObject.toAppLoginCode(): AppLoginCode? {
        val payload = optJSONObject("data")
            ?: optJSONObject("result")
            ?: optJSONObject("payload")
            ?: this

        val code = payload.optNullableString("code") ?: return null
        val expiresInSeconds = payload.optInt("expires_in", 0)
        val expiresAtEpochMillis = payload.optNullableString("expires_at")?.let(::toEpochMillis)

        return AppLoginCode(
            code = code,
            expiresInSeconds = expiresInSeconds,
            expiresAtEpochMillis = expiresAtEpochMillis
        )
    }

    /**
     * Optional numbers are null only when absent or JSON null. An expires_at that does not parse
     * as ISO-8601 becomes null rather than an error.
     */
    private fun JSONObject.toWheelPrize(): WheelPrize? {
        val prizeType = optNullableString("prize_type") ?: return null
        val bonusAmount = if (has("bonus_amount") && !isNull("bonus_amount")) optDouble("bonus_amount") else null
        val daysAmount = if (has("days_amount") && !isNull("days_amount")) optInt("days_amount") else null
        val promoCode = optNullableString("promo_code")
        val discountPercent =
            if (has("discount_percent") && !isNull("discount_percent")) optDouble("discount_percent") else null
        val expiresAt = optNullableString("expires_at")?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
        }
        return WheelPrize(prizeType, bonusAmount, daysAmount, promoCode, discountPercent, expiresAt)
    }

    /**
     * Flags default to false. A pending prize without prize_type is dropped, and missing segments
     * give an empty list.
     */
    private fun JSONObject.toWheelStatus(): WheelStatus {
        val canSpin = optBoolean("can_spin", false)
        val nextSpinAt = optNullableString("next_spin_at")?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
        }
        val pendingPrize = optJSONObject("pending_prize")?.toWheelPrize()
        val segments = optFlexibleArray("segments").toWheelDialSegments()
        val reminderEnabled = optBoolean("reminder_enabled", false)
        return WheelStatus(canSpin, nextSpinAt, pendingPrize, segments, reminderEnabled)
    }

    /**
     * Entries that are not objects, or that have no category, are skipped. Each numeric field is
     * null when absent or JSON null.
     */
    private fun JSONArray?.toWheelDialSegments(): List<WheelDialSegment> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val category = item.optNullableString("category") ?: continue
                    add(
                        WheelDialSegment(
                            category,
                            if (item.has("amount") && !item.isNull("amount")) item.optDouble("amount") else null,
                            if (item.has("discount_percent") && !item.isNull("discount_percent")) {
                                item.optDouble("discount_percent")
                            } else {
                                null
                            },
                            if (item.has("days") && !item.isNull("days")) item.optInt("days") else null
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the same null rules as toWheelPrize, with the spin time parsed from spun_at. Entries
     * without prize_type are skipped.
     */
    private fun JSONArray?.toWheelHistoryEntries(): List<WheelHistoryEntry> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val prizeType = item.optNullableString("prize_type") ?: continue
                    val bonusAmount =
                        if (item.has("bonus_amount") && !item.isNull("bonus_amount")) item.optDouble("bonus_amount") else null
                    val daysAmount =
                        if (item.has("days_amount") && !item.isNull("days_amount")) item.optInt("days_amount") else null
                    val promoCode = item.optNullableString("promo_code")
                    val discountPercent = if (item.has("discount_percent") && !item.isNull("discount_percent")) {
                        item.optDouble("discount_percent")
                    } else {
                        null
                    }
                    val spunAt = item.optNullableString("spun_at")?.let {
                        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                    }
                    add(WheelHistoryEntry(prizeType, bonusAmount, daysAmount, promoCode, discountPercent, spunAt))
                }
            }
        }
    }

    /**
     * Accepts the thread wrapped in data, result or payload, or at the top level. Null means
     * neither a ticket object nor a ticket_id field was found.
     */
    private fun JSONObject.toSupportThread(): SupportThread? {
        val payload = optJSONObject("data")
            ?: optJSONObject("result")
            ?: optJSONObject("payload")
            ?: this

        // The ticket may be nested or its fields may sit directly in the payload.
        val ticketJson = payload.optFlexibleObject("ticket")
            ?: if (payload.has("ticket_id")) payload else return null
        val ticket = ticketJson.toSupportTicket()
        // Internal notes are not shown to the user.
        val messages = toSupportMessages(payload.optFlexibleArray("messages"))
            .filterNot { it.sender.equals("note", ignoreCase = true) }
        return SupportThread(ticket, messages)
    }

    /**
     * Entries that are not objects are skipped; missing ticket fields get defaults rather than
     * causing a skip.
     */
    private fun JSONArray?.toSupportTickets(): List<SupportTicket> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    add(item.toSupportTicket())
                }
            }
        }
    }

    /**
     * The id comes from ticket_id, then id, then 0. A blank subject becomes the localized default,
     * a missing status reads as open, and a missing unread count as zero.
     */
    private fun JSONObject.toSupportTicket(): SupportTicket {
        val ticketId = optInt("ticket_id", optInt("id", 0))
        return SupportTicket(
            ticketId,
            normalizeNullableText(optNullableString("subject")) ?: localized(R.string.brand_support_default_subject),
            optNullableString("status") ?: "open",
            optNullableString("created_at"),
            optNullableString("updated_at"),
            optInt("unread_count", 0)
        )
    }

    /**
     * Fetches the sign-in and event settings over authClient, without a token. The result is not
     * normalized here; writePublicConfig normalizes it before storing.
     */
    internal fun getPublicConfig(): MobilePublicConfig {
        val json = execute(
            authClient,
            Request.Builder()
                .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/public-config")
                .get()
                .build()
        ).json
        val auth = json.optJSONObject("auth") ?: JSONObject()
        // Example: google_client_ids ["a", " ", "b"] and a single google_client_id "c" give ["a",
        // "b", "c"], with googleClientId "a". A single id that is already in the list is not added
        // again.
        val googleClientIds = buildList {
            auth.optJSONArray("google_client_ids")?.let { array ->
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
            val legacyClientId = auth.optNullableString("google_client_id")?.trim().orEmpty()
            if (legacyClientId.isNotBlank() && none { it == legacyClientId }) {
                add(legacyClientId)
            }
        }
        val baseUrl = json.optString("base_url", AppConfig.MOBILE_API_BASE_URL)
        // Event settings may sit at the top level or inside auth. When neither is present, the
        // stream counts as disabled.
        val events = json.optJSONObject("events") ?: auth.optJSONObject("events") ?: JSONObject()
        return MobilePublicConfig(
            baseUrl = baseUrl,
            passwordEnabled = auth.optBoolean("password_enabled", true),
            telegramEnabled = auth.optBoolean("telegram_enabled", false),
            googleEnabled = auth.optBoolean("google_enabled", googleClientIds.isNotEmpty()),
            googleClientId = googleClientIds.firstOrNull(),
            googleClientIds = googleClientIds,
            telegramDirectAuthEnabled = auth.optBoolean("telegram_direct_auth_enabled", false),
            telegramDirectAuthUrl = auth.optNullableString("telegram_direct_auth_url"),
            telegramAuthUrl = auth.optNullableString("telegram_auth_url"),
            telegramBotUsername = auth.optNullableString("telegram_bot_username"),
            telegramRedirectUri = auth.optNullableString("telegram_redirect_uri"),
            eventStreamEnabled = events.optBoolean("enabled", false),
            eventStreamUrl = events.optNullableString("stream_url")
                ?: json.optNullableString("event_stream_url")
                ?: auth.optNullableString("event_stream_url")
                ?: "${baseUrl.trimEnd('/')}/api/mobile/events/stream"
        )
    }

    /**
     * Lists the event types after which the caller should reload the bootstrap. The value is
     * trimmed first, and null, blank or unknown types give false.
     */
    fun isServerEventTypeRefreshWorthy(eventType: String?): Boolean {
        return when (eventType?.trim().orEmpty()) {
            "payment_success",
            "plans_updated",
            "subscription_renewed",
            "subscription_expiring",
            "subscription_expired",
            "subscription_updated",
            "subscription_deleted",
            "subscription_removed",
            "new_key_created",
            "key_deleted",
            "key_removed",
            "system_key_granted",
            "system_subscription_extended" -> true

            else -> false
        }
    }

    /**
     * Opens the server-sent event stream and passes each event to onEvent until the stream ends or
     * an error is thrown. It returns without doing anything when no config is available, streaming
     * is disabled, or there is no session that can be renewed.
     */
    suspend fun streamServerEvents(onEvent: suspend (eventType: String, payloadJson: String) -> Boolean) {
        withContext(Dispatchers.IO) {
            val (call, response) = openServerEventsResponse() ?: return@withContext
            try {
                response.body?.source()?.let { source ->
                    handleServerEventStream(source, onEvent)
                }
            } finally {
                // The finally block closes the body and cancels the call however the loop ends,
                // including when onEvent rejects an event and the parser throws.
                response.close()
                call.cancel()
            }
        }
    }

    private fun openServerEventsResponse(): Pair<Call, Response>? {
        val cachedConfig = BackendAuthManager.readPublicConfig()
        // A cached config within the ten-minute window is used as it is. Otherwise a fetch is
        // tried, and if it fails the stale cached copy is used. With neither, streaming is
        // skipped.
        val publicConfig = cachedConfig
            ?.takeIf { BackendAuthManager.isPublicConfigFresh(MIN_PUBLIC_CONFIG_FETCH_INTERVAL_MS) }
            ?: runCatching { BackendAuthManager.getPublicConfig() }.getOrElse { cachedConfig }
            ?: return null
        // The config is written back only when the cache was not fresh, so a stale copy used after
        // a failed fetch is also stamped fresh.
        if (!BackendAuthManager.isPublicConfigFresh(MIN_PUBLIC_CONFIG_FETCH_INTERVAL_MS)) {
            BackendAuthManager.writePublicConfig(publicConfig)
        }
        if (!publicConfig.eventStreamEnabled) return null
        val currentTokens = BackendAuthManager.readTokens() ?: return null
        val accessToken = BackendAuthManager.ensureFreshTokens(currentTokens)
            ?.accessToken
            ?: return null
        // A blank configured stream URL falls back to the default path on the config's base URL.
        val streamUrl = publicConfig.eventStreamUrl
            ?.ifBlank { null }
            ?: "${publicConfig.baseUrl.trimEnd('/')}/api/mobile/events/stream"
        // newBuilder shares the public client's connection pool and interceptors. Zero read and
        // call timeouts mean no limit, which a long-lived event stream needs; the 12-second
        // connect timeout still applies.
        val streamClient = BackendAuthManager.publicClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder()
            .url(streamUrl)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .header("X-VPNDone-Install-ID", BackendAuthManager.getInstallInstanceId())
        // The id of the last applied event is sent as Last-Event-ID so the server can resume after
        // it.
        val lastEventId = MmkvManager.decodeSettingsString("pref_mobile_events_last_id")
            ?.trim()
            ?.ifBlank { null }
        if (lastEventId != null) {
            request.header("Last-Event-ID", lastEventId)
        }
        val call = streamClient.newCall(request.build())
        val response = call.execute()
        // execute() here blocks the thread. A non-2xx reply is closed and thrown with its reason
        // phrase, or "HTTP <code>" when that is blank. A 401 here does not clear the session,
        // because the execute helper is not used.
        if (!response.isSuccessful) {
            response.close()
            throw MobileApiException(
                response.code,
                response.message.ifBlank { "HTTP ${response.code}" }
            )
        }
        return call to response
    }

    /**
     * Parses server-sent events line by line. An event line sets the type, an id line sets the
     * event id, and each data line adds to the payload, which is joined with newlines. Other
     * lines, such as comments starting with a colon or retry fields, are ignored.
     */
    private suspend fun handleServerEventStream(source: BufferedSource, onEvent: suspend (String, String) -> Boolean) {
        var eventType = "message"
        var eventId: String? = null
        val dataLines = mutableListOf<String>()
        // The loop ends when the source is exhausted. Data collected for an event that no blank
        // line has closed yet is then discarded.
        while (!source.exhausted()) {
            val line = source.readUtf8Line() ?: break
            when {
                // A blank line ends the current event: dispatch it and reset the parser state.
                line.isBlank() -> {
                    // An event without data lines is dropped, and its id is not stored.
                    if (dataLines.isNotEmpty()) {
                        val payload = dataLines.joinToString(separator = "\n")
                        // An event_type inside the payload takes precedence over the SSE event
                        // name.
                        val resolvedEventType = BackendAuthManager.resolveServerEventType(eventType, payload)
                        val applied = onEvent(resolvedEventType, payload)
                        // A rejected event throws, which ends the stream. Its id was not stored,
                        // so the next connection resumes from the previous id and the event can
                        // arrive again.
                        if (!applied) {
                            throw IOException("Server event was not applied: $resolvedEventType")
                        }
                        // The id is stored only after onEvent returns true, so Last-Event-ID never
                        // points past an event that was not applied.
                        eventId?.trim()?.ifBlank { null }?.let { persistedEventId ->
                            MmkvManager.encodeSettings("pref_mobile_events_last_id", persistedEventId)
                        }
                    }
                    dataLines.clear()
                    eventType = "message"
                    eventId = null
                }
                line.startsWith("event:") -> {
                    eventType = line.substringAfter(':').trim().ifBlank { "message" }
                }
                line.startsWith("id:") -> {
                    eventId = line.substringAfter(':').trim()
                }
                line.startsWith("data:") -> {
                    // trimStart makes "data:x" and "data: x" give the same text.
                    dataLines.add(line.substringAfter(':').trimStart())
                }
            }
        }
    }

    /**
     * Entries that are not objects are skipped. The id falls back to id and then to the 1-based
     * position; the sender defaults to admin and the content to empty text. The media URL is read
     * from several field shapes and made absolute.
     */
    private fun toSupportMessages(array: JSONArray?): List<SupportMessage> {
        return buildList {
            array?.let { messages ->
                for (index in 0 until messages.length()) {
                    val item = messages.optJSONObject(index) ?: continue
                    add(
                        SupportMessage(
                            id = item.optInt("message_id", item.optInt("id", index + 1)),
                            sender = item.optNullableString("sender") ?: "admin",
                            content = normalizeNullableText(item.optNullableString("content")).orEmpty(),
                            createdAt = item.optNullableString("created_at"),
                            mediaUrl = normalizeSupportMediaUrl(
                                item.optNullableString("media_url")
                                    ?: item.optNullableString("media")
                                    ?: item.optFlexibleObject("media")?.optNullableString("url")
                                    ?: item.optFlexibleObject("attachment")?.optNullableString("url")
                            ),
                            mediaMimeType = item.optNullableString("media_mime_type")
                                ?: item.optFlexibleObject("media")?.optNullableString("mime_type")
                                ?: item.optFlexibleObject("attachment")?.optNullableString("mime_type")
                        )
                    )
                }
            }
        }
    }

    /**
     * Prefixes the path with the API base URL. The sign-in endpoints use this; Telegram direct
     * sign-in may pass a full URL to postAuthUrl instead.
     */
    internal fun postAuth(path: String, body: JSONObject): AuthPayload {
        return postAuthUrl("${AppConfig.MOBILE_API_BASE_URL}$path", body)
    }

    /**
     * Posts a sign-in body and returns the issued tokens. The body is copied through its JSON text
     * and gains install_instance_id when the caller did not set one, so the caller's object is not
     * changed.
     */
    internal fun postAuthUrl(url: String, body: JSONObject): AuthPayload {
        val requestBody = JSONObject(body.toString()).apply {
            if (!has("install_instance_id")) {
                put("install_instance_id", getInstallInstanceId())
            }
        }
        val response = execute(
            authClient,
            Request.Builder()
                .url(url)
                .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .build()
        )

        // A 2xx reply without a tokens object throws err_no_tokens, and a tokens object with a
        // missing field throws from toAuthTokens.
        val tokens = response.json.optJSONObject("tokens")?.toAuthTokens()
            ?: throw MobileApiException(
                response.code,
                localized(R.string.err_no_tokens)
            )
        return AuthPayload(
            tokens = tokens
        )
    }

    /**
     * Returns the newest account snapshot it can put together. A full bootstrap with usable data
     * wins and only borrows missing metadata from the cache. Otherwise keys and subscriptions are
     * fetched from their own endpoints and combined with the bootstrap or the cache. It throws
     * only when the bootstrap and both endpoints all give nothing.
     */
    internal fun fetchBootstrap(accessToken: String, forceDeviceCounters: Boolean = false): MobileBootstrap {
        val cachedBootstrap = readBootstrap()?.withSynthesizedKeys()
        val bootstrap = runCatching { getBootstrap(accessToken, forceDeviceCounters) }.getOrNull()?.withSynthesizedKeys()
        if (bootstrap != null && hasUsableAccountData(bootstrap)) {
            return cachedBootstrap?.let { cached -> bootstrap.mergeMetadataInto(cached) } ?: bootstrap
        }

        // Failures here become empty lists, so these two calls never throw; only the branch below
        // turns total failure into an error.
        val keys = runCatching { getKeys(accessToken) }.getOrElse { emptyList() }
        val subscriptions = runCatching { getSubscriptions(accessToken) }.getOrElse { emptyList() }

        return if (bootstrap != null) {
            // Lists from the separate endpoints replace the bootstrap's lists only when they are
            // not empty.
            val merged = bootstrap.copy(
                keys = keys.ifEmpty { bootstrap.keys },
                subscriptions = subscriptions.ifEmpty { bootstrap.subscriptions }
            )
            // A fresh answer with no usable data does not replace usable cached keys here: the
            // cached lists are kept and only take missing metadata from the fresh copy. Without a
            // usable cache, the fresh merged copy is returned, with cache metadata filling its
            // gaps.
            if (!hasUsableAccountData(merged) && cachedBootstrap != null && hasUsableAccountData(cachedBootstrap)) {
                cachedBootstrap.mergeMetadataInto(merged)
            } else if (cachedBootstrap != null) {
                merged.mergeMetadataInto(cachedBootstrap)
            } else {
                merged
            }
        } else if (keys.isEmpty() && subscriptions.isEmpty()) {
            throw MobileApiException(500, localized(R.string.err_load_account))
        } else {
            // The bootstrap call failed but an endpoint returned data. The lists are fresh, and
            // the user, plans, review prompt and referral program come from the cache, if there is
            // one.
            val fallback = MobileBootstrap(
                user = cachedBootstrap?.user,
                keys = keys,
                subscriptions = subscriptions,
                plans = cachedBootstrap?.plans.orEmpty(),
                reviewPrompt = cachedBootstrap?.reviewPrompt,
                referralProgram = cachedBootstrap?.referralProgram
            )
            cachedBootstrap?.let { fallback.mergeMetadataInto(it) } ?: fallback
        }
    }

    /**
     * Any key counts, even one with no configuration. A subscription counts only when it has a
     * subscription URL or a connection string.
     */
    private fun hasUsableAccountData(bootstrap: MobileBootstrap): Boolean {
        return bootstrap.keys.isNotEmpty() || bootstrap.subscriptions.any { subscription ->
            !subscription.subscriptionUrl.isNullOrBlank() ||
                !subscription.connectionString.isNullOrBlank()
        }
    }

    /**
     * A known user with no keys and no subscriptions is taken as the server's real answer for an
     * empty account, not as a failed load. Without a user, empty lists prove nothing.
     */
    private fun isAuthoritativeEmptyBootstrap(bootstrap: MobileBootstrap): Boolean {
        if (bootstrap.user == null) return false
        return bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()
    }

    /**
     * Chooses which bootstrap to use, in this order: a usable fresh copy, with cache metadata
     * filling gaps; a usable fallback, with fresh metadata filling gaps; a fresh copy for a known
     * user with an empty account; otherwise 503. Example: when the fresh copy has a user but no
     * keys and the cache has keys, the cache wins.
     */
    internal fun selectUsableBootstrap(
        freshBootstrap: MobileBootstrap?,
        fallbackBootstrap: MobileBootstrap?
    ): MobileBootstrap {
        val normalizedFresh = freshBootstrap?.withSynthesizedKeys()
        val normalizedFallback = fallbackBootstrap?.withSynthesizedKeys()
        return when {
            normalizedFresh != null && hasUsableAccountData(normalizedFresh) ->
                normalizedFallback?.let { fallback ->
                    normalizedFresh.mergeMetadataInto(fallback)
                } ?: normalizedFresh

            normalizedFallback != null && hasUsableAccountData(normalizedFallback) ->
                normalizedFresh?.let { fresh ->
                    normalizedFallback.mergeMetadataInto(fresh)
                } ?: normalizedFallback

            normalizedFresh != null && isAuthoritativeEmptyBootstrap(normalizedFresh) ->
                normalizedFallback?.let { fallback ->
                    normalizedFresh.mergeMetadataInto(fallback)
                } ?: normalizedFresh

            else -> throw MobileApiException(503, localized(R.string.err_load_keys))
        }
    }

    /**
     * Stores the tokens of a successful sign-in and, when a usable bootstrap is given, the key
     * selection and bootstrap as well. Each caller in this object passes a null bootstrap with
     * allowDeferredBootstrap true, which skips the VPN clean-up and returns an empty deferred
     * bootstrap for a later refresh to fill.
     */
    private fun finalizeAuthenticatedSession(
        tokens: AuthTokens,
        publicConfig: MobilePublicConfig?,
        bootstrap: MobileBootstrap?,
        allowDeferredBootstrap: Boolean = false,
        forceFreshServerSelection: Boolean = true
    ): MobileBootstrap {
        val normalizedBootstrap = bootstrap?.withSynthesizedKeys()
        val usableBootstrap = normalizedBootstrap
            ?.takeIf(::hasUsableAccountData)
        // Imported servers and the server selection are wiped only when a usable bootstrap arrives
        // or deferring is not allowed, so a deferred sign-in keeps the existing VPN setup.
        if (forceFreshServerSelection && (usableBootstrap != null || !allowDeferredBootstrap)) {
            clearImportedVpnState()
            clearSelectedServerState()
            // Force the initial server selector to appear
            MmkvManager.encodeSettings("pref_force_initial_server_selection", true)
        }
        // Tokens are stored before the checks below, so they stay saved even when this
        // method throws.
        writeTokens(tokens)
        publicConfig?.let(::writePublicConfig)
        if (usableBootstrap != null) {
            val selectedKey = resolveSelectedKey(usableBootstrap)
                ?: throw MobileApiException(503, localized(R.string.err_load_keys))
            MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
            writeBootstrap(usableBootstrap)
            MmkvManager.encodeSettings("pref_session_logged_in", true)
            recordAppliedState(usableBootstrap, "authenticated_session", false)
            return usableBootstrap
        }
        if (!allowDeferredBootstrap) {
            throw MobileApiException(503, localized(R.string.err_load_keys))
        }
        MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
        // The deferred bootstrap has no user, so it is neither usable nor an authoritative empty
        // account, and shouldRefreshBootstrap with requireUser or requireKeys asks for a refresh.
        val deferredBootstrap = MobileBootstrap(null, emptyList(), emptyList(), emptyList())
        writeBootstrap(deferredBootstrap)
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        return deferredBootstrap
    }

    /**
     * Parses the bootstrap and accepts a data, result or payload wrapper. force_device_counters=1
     * is added only when asked for. Sections missing from the reply become null or empty lists,
     * and any key without an id throws from toMobileKey.
     */
    private fun getBootstrap(accessToken: String, forceDeviceCounters: Boolean = false): MobileBootstrap {
        val path = if (forceDeviceCounters) {
            "/api/mobile/bootstrap?force_device_counters=1"
        } else {
            "/api/mobile/bootstrap"
        }
        val json = executeAuthed(path, accessToken).json
        val resultObject = json.optJSONObject("data")
            ?: json.optJSONObject("result")
            ?: json.optJSONObject("payload")
            ?: json
        return MobileBootstrap(
            user = resultObject.optFlexibleObject("user")?.let(::toMobileUser),
            keys = resultObject.optFlexibleArray("keys").toMobileKeys(),
            subscriptions = resultObject.optFlexibleArray("subscriptions").toMobileSubscriptions(),
            plans = toMobilePlans(resultObject.optFlexibleArray("plans")),
            reviewPrompt = resultObject.optFlexibleObject("review_prompt")?.toMobileReviewPrompt(),
            referralProgram = resultObject.optFlexibleObject("referral_program")?.toMobileReferralProgram(),
            subscriptionRevision = resultObject.optNullableString("subscription_revision"),
            plansRevision = resultObject.optNullableString("plans_revision"),
            bootstrapRevision = resultObject.optNullableString("bootstrap_revision")
        )
    }

    /**
     * Lists the event types that carry device counts, so applyDeviceCountersFromEvent can update
     * the cache without a refresh. Values are trimmed, and null or unknown types give false.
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
     * The key may come wrapped in a key field or as the reply itself; null when neither shape
     * fits. The id is placed into the path as given.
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
     * Exchanges the refresh token for a new pair over refreshClient, with no Authorization header.
     * A 401 reply wipes the stored session inside execute before the error is thrown.
     */
    private fun refresh(refreshToken: String): AuthTokens {
        val requestBody = JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/auth/refresh")
            .post(requestBody)
            .header("Content-Type", "application/json")
            .build()
        val response = execute(refreshClient, request)
        return response.json.optJSONObject("tokens")?.toAuthTokens() ?: throw MobileApiException(response.code, localized(R.string.err_bad_refresh))
    }

    /**
     * Asks the backend to revoke the session, including each token only when it is not blank. All
     * failures are swallowed, since the callers have already cleared local state.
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
        runCatching { execute(refreshClient, requestBuilder.build()) }
    }

    /**
     * Sends a GET to the API base URL with the bearer token and install id headers; errors come
     * from execute.
     */
    private fun executeAuthed(path: String, accessToken: String): ApiResponse {
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + path)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .build()
        return execute(publicClient, request)
    }

    private fun executeAuthedPost(path: String, accessToken: String, body: JSONObject): ApiResponse {
        val request = Request.Builder()
            .url(AppConfig.MOBILE_API_BASE_URL + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .build()
        return execute(publicClient, request)
    }

    /**
     * Text fields become parts without a file name, and the file part carries the given name and
     * media type. toMediaType throws for a malformed MIME type.
     */
    private fun executeAuthedMultipart(
        path: String,
        accessToken: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String?,
        fileBytes: ByteArray,
        mimeType: String
    ): ApiResponse {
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
        return execute(publicClient, request)
    }

    /**
     * Runs a request and returns its status and JSON. A blank body reads as an empty object, so
     * the callers' opt defaults apply to empty 2xx replies. A body that is not JSON throws
     * whatever the status, and a non-2xx reply throws with the best message found.
     */
    private fun execute(client: OkHttpClient, request: Request): ApiResponse {
        val response = executeRaw(client, request)
        val body = response.body
        // Any 401 wipes the stored tokens, the cached bootstrap and the public config, including a
        // 401 from a sign-in attempt or from the refresh call.
        if (!response.isSuccessful && response.code == 401) {
            clearAuthState()
        }
        val json = if (body.isBlank()) {
            JSONObject()
        } else {
            runCatching { JSONObject(body) }.getOrElse {
                val looksLikeHtml = body.trimStart().startsWith("<!doctype html", ignoreCase = true) ||
                    body.trimStart().startsWith("<html", ignoreCase = true)
                // Example: an HTML error page gives err_html_not_json, unparseable text from a 502
                // gives err_server_unavailable, and unparseable text from a 200 gives
                // err_unexpected_response.
                val errorMessage = when {
                    looksLikeHtml -> localized(R.string.err_html_not_json)
                    response.code >= 500 -> localized(R.string.err_server_unavailable)
                    else -> localized(R.string.err_unexpected_response)
                }
                throw MobileApiException(response.code, errorMessage)
            }
        }
        // Example: a 400 with error "invalid_code" gives the localized invalid-code text; a 500
        // with message "Boom" and no known error code gives "Boom"; a 502 with an empty body gives
        // "HTTP 502".
        if (!response.isSuccessful) {
            val apiError = json.optNullableString("error")
            // Damaged text encoding in the server message is repaired before the message is used.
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

    /**
     * Maps backend error codes, trimmed and compared without regard to case, to localized
     * messages. Unknown codes give null, so the caller can fall back to the server's own text.
     */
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
     * Reads the whole body into a string and closes the response through use, so callers never
     * hold an open body. Non-2xx replies are returned, not thrown.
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
            val message = error.message.orEmpty()
            // OkHttp reports cancelled calls as IOException. Rethrowing them as
            // CancellationException lets coroutines and withReadRetry treat them as cancellation
            // rather than as network errors.
            if (message.contains("canceled", ignoreCase = true) ||
                message.contains("cancelled", ignoreCase = true)
            ) {
                throw CancellationException("Request was canceled", error)
            }
            // Timeouts become a 504 MobileApiException with a localized message; any other
            // IOException is rethrown unchanged.
            if (error is SocketTimeoutException ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true)
            ) {
                throw MobileApiException(
                    504,
                    localized(R.string.err_server_timeout)
                )
            }
            throw error
        }
    }

    /**
     * Example: manufacturer "Maker" and model "M1" give "Maker M1". When both are "M1", distinct
     * keeps one, and when both are blank the fixed fallback is returned.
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
     * Returns usable tokens: the current ones when the access token is not within 30 seconds of
     * expiry, otherwise refreshed ones, which are stored. It returns null when the refresh token
     * has expired or the refresh fails. An expired refresh token clears local auth here; a failed
     * refresh clears it only when execute saw a 401. It takes no lock itself.
     */
    private fun ensureFreshTokens(tokens: AuthTokens): AuthTokens? {
        if (!tokens.isAccessExpired()) {
            return tokens
        }
        if (tokens.isRefreshExpired()) {
            clearAuthState()
            return null
        }
        return runCatching {
            refresh(tokens.refreshToken)
        }.onSuccess(::writeTokens).getOrNull()
    }

    /**
     * Chooses the stored key if it is still present, else the first active key, else the first
     * key, and stores that id. Example: a stored "9" that is missing, with keys [A inactive, B
     * active], gives B. No keys give null and leave the stored id as it was.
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
     * Brings the imported servers in line with the key. It reimports when forced or when no usable
     * server config exists; tries an in-place subscription refresh when asked; reimports a key
     * that has only a connection string when asked; and finally makes sure a valid server is
     * selected.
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

        // A failed in-place refresh has already restored the snapshot, and the method then goes on
        // to the selection check without reimporting.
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

        val selectedServerId = MmkvManager.selectServer.orEmpty()
        if (selectedServerId.isBlank() || MmkvManager.decodeServerConfig(selectedServerId) == null) {
            ensureSelectedServerExists()
        }
    }

    private const val SELECTED_KEY_ID = PREF_AUTH_SELECTED_KEY_ID

    /**
     * Imports the key's servers into the VPN store with up to three attempts, then records the key
     * as selected. On final failure the state saved at the start is restored and the error is
     * rethrown, so the caller gets the exception and the previous servers are back.
     */
    private suspend fun importKeyIntoVpn(key: MobileKey) {
        val previousState = snapshotImportedVpnState()
        val selectedKeyId = key.id
        OnboardingAnalyticsManager.track(
            AngApplication.application,
            "profile_import_started",
            "backend_auth",
            keyId = key.id,
            attrs = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
            },
        )
        OnboardingAnalyticsManager.track(
            AngApplication.application,
            "auto_import_started",
            "backend_auth",
            keyId = key.id,
            attrs = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
            },
        )
        try {
            val bootstrap = readBootstrap()
            // The first attempt resolves the key from the cached bootstrap only, with no network
            // call.
            val initialResolution = resolveImportResolution(key, bootstrap, "cached_bootstrap")

            val firstAttemptFailure = runCatching {
                importResolvedKeyIntoVpn(initialResolution, previousState)
            }.exceptionOrNull()

            // On failure, retry with a freshly resolved key: once after 3s, then once more after 6s.
            if (firstAttemptFailure != null) {
                // Each retry fetches the bootstrap again to get fresher URLs. The last attempt is
                // not wrapped, so its error goes to the catch block. In the worst case the retries
                // add 9 seconds of waiting.
                val retryFailure = runCatching {
                    delay(3_000)
                    val retryResolution = refreshImportResolution(key)
                    importResolvedKeyIntoVpn(retryResolution, previousState)
                }.exceptionOrNull()
                if (retryFailure != null) {
                    delay(6_000)
                    val finalRetryResolution = refreshImportResolution(key)
                    importResolvedKeyIntoVpn(finalRetryResolution, previousState)
                }
            }

            // The key is looked up again in the bootstrap, which a retry may have refreshed; the
            // key that was passed in is the fallback.
            val selectedKey = getSelectedImportKey(selectedKeyId) ?: key
            MmkvManager.encodeSettings(SELECTED_KEY_ID, selectedKey.id)
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "profile_import_success",
                "backend_auth",
                keyId = selectedKey.id,
                attrs = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "auto_import_completed",
                "backend_auth",
                keyId = selectedKey.id,
                attrs = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            clearPendingTrialTrace(selectedKey.id)
        } catch (e: Throwable) {
            val selectedKey = getSelectedImportKey(selectedKeyId) ?: key
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "profile_import_failed",
                "backend_auth",
                errorCode = "profile_import_error",
                errorMessage = e.message,
                keyId = selectedKey.id,
                attrs = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            clearPendingTrialTrace(selectedKey.id)
            restoreImportedVpnState(previousState)
            throw e
        }
    }

    private const val PENDING_TRIAL_TRACE_KEY_ID = "pref_pending_trial_trace_key_id"

    private const val PENDING_TRIAL_TRACE_STARTED_AT = "pref_pending_trial_trace_started_at"

    private const val PENDING_TRIAL_TRACE_HOME_OPENED = "pref_pending_trial_trace_home_opened"

    private const val PENDING_TRIAL_TRACE_RENDER_STARTED = "pref_pending_trial_trace_render_started"

    private const val PENDING_TRIAL_TRACE_RENDER_COMPLETED = "pref_pending_trial_trace_render_completed"

    private const val PENDING_TRIAL_TRACE_TIMEOUT_RECORDED = "pref_pending_trial_trace_timeout_recorded"

    /**
     * With a key id, the trace is cleared only when it belongs to that key or no key is pending;
     * without a key id it is always cleared. Example: with "5" pending, keyId "7" leaves the
     * trace, while keyId "5" or null clears it.
     */
    private fun clearPendingTrialTrace(keyId: String? = null) {
        val pendingKeyId = MmkvManager.decodeSettingsString(PENDING_TRIAL_TRACE_KEY_ID).orEmpty()
        if (pendingKeyId.isNotBlank() && keyId != null && pendingKeyId != keyId) return
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_KEY_ID, "")
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_STARTED_AT, 0L)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_HOME_OPENED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_RENDER_STARTED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_RENDER_COMPLETED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_TIMEOUT_RECORDED, false)
    }

    /**
     * Reuses the first imported subscription for the key's URL and refreshes it in place, so
     * server ids and the selection can carry over. It needs a subscription, some servers and a
     * URL. When the refresh fails, the whole snapshot is restored and false is returned.
     */
    private fun tryRefreshExistingSubscriptionState(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ): Boolean {
        val subscription = snapshot.subscriptions.firstOrNull() ?: return false
        if (snapshot.servers.isEmpty()) return false

        // The URL check is inside the copy call, so a key without a URL returns false before
        // anything is written.
        val refreshedSubscription = subscription.item.copy(
            remarks = key.title,
            url = key.subscriptionUrl ?: return false,
            enabled = true,
            autoUpdate = true,
        )
        MmkvManager.encodeSubscription(subscription.guid, refreshedSubscription)

        val refreshResult = AngConfigManager.updateConfigViaSub(
            SubscriptionCache(subscription.guid, refreshedSubscription)
        )
        return if (
            refreshResult.configCount > 0 &&
            refreshResult.successCount > 0 &&
            MmkvManager.decodeAllServerList().isNotEmpty() &&
            !hasOnlyDummyServers()
        ) {
            restoreSelectedServerAfterRefresh(snapshot)
            true
        } else {
            restoreImportedVpnState(snapshot)
            false
        }
    }

    private suspend fun retryImportFromFreshBootstrap(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ): Boolean {
        delay(1_200)
        val refreshedResolution = refreshImportResolution(key)
        return runCatching {
            importResolvedKeyIntoVpn(refreshedResolution, snapshot)
            MmkvManager.encodeSettings(
                "pref_auth_selected_key_id",
                getSelectedImportKey(key.id)?.id ?: refreshedResolution.key.id,
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Imports one resolved key. A key with a subscription URL always goes through the subscription
     * path, which either returns or throws, so the connection string is used only when there is no
     * URL.
     */
    private suspend fun importResolvedKeyIntoVpn(
        resolution: ImportResolution,
        snapshot: ImportedVpnStateSnapshot,
    ) {
        val key = resolution.key
        if (!key.subscriptionUrl.isNullOrBlank()) {
            if (tryRefreshExistingSubscriptionState(key, snapshot)) {
                ensureSelectedServerExists()
                return
            }

            // The in-place refresh failed, so all imported state is wiped and a new subscription
            // entry is created for the URL.
            clearImportedVpnState()

            val tempSubscription = SubscriptionItem(
                remarks = key.title,
                url = key.subscriptionUrl,
                enabled = true,
                autoUpdate = true,
            )
            MmkvManager.encodeSubscription("", tempSubscription)

            // Runs AngConfigManager's update for all subscriptions; the only subscription written
            // since the wipe is the one above.
            val refreshResult = AngConfigManager.updateConfigViaSubAll()
            if (
                refreshResult.configCount > 0 &&
                refreshResult.successCount > 0 &&
                !hasOnlyDummyServers()
            ) {
                ensureSelectedServerExists()
                return
            } else {
                // Direct subscription fetch failed; ask the backend for the subscription content instead
                val backendImported = runCatching {
                    // The backend serves the subscription text for this key. It is imported into
                    // the first stored subscription, or into a default group id when none exists,
                    // and any error counts as zero servers imported.
                    val content = fetchSubscriptionContentViaBackend(key)
                    val guid = MmkvManager.decodeSubscriptions().firstOrNull()?.guid
                        ?: "__default_subscription__"
                    val (count, _) = AngConfigManager.importBatchConfig(
                        content,
                        guid,
                        false
                    )
                    count
                }.getOrDefault(0)

                if (backendImported > 0) {
                    trackProfileImportDiagnostic(
                        eventType = "subscription_import_backend_fallback_success",
                        key = key,
                        errorCode = "subscription_backend_fallback_success",
                        attrs = JSONObject().apply {
                            put("import_source", resolution.source)
                            put("config_count", backendImported)
                        },
                    )
                    ensureSelectedServerExists()
                    return
                }

                trackProfileImportDiagnostic(
                    eventType = "subscription_import_failed",
                    key = key,
                    errorCode = "subscription_import_failed",
                    attrs = JSONObject().apply {
                        put("import_source", resolution.source)
                        put("config_count", refreshResult.configCount)
                        put("success_count", refreshResult.successCount)
                        put("failure_count", refreshResult.failureCount)
                        put("skip_count", refreshResult.skipCount)
                    },
                )
                // The snapshot is put back only if it had servers; otherwise the wiped store is
                // left as it is.
                if (snapshot.servers.isNotEmpty()) {
                    restoreImportedVpnState(snapshot)
                }
                throw MobileApiException(400, localized(R.string.err_import_sub_key))
            }
        }

        // A key with neither a URL nor a connection string cannot be imported and fails with 400,
        // and the message names the resolution source.
        if (key.connectionString.isNullOrBlank()) {
            throw MobileApiException(400, "У выбранного ключа нет subscription_url или connection_string (${resolution.source})")
        }

        importConnectionStringIntoVpn(key, snapshot)
    }

    /**
     * Example: id "17" and id "subscription:17" both request key 17; any other id fails before a
     * request or token check. executeRaw is used because the body is subscription text, not JSON,
     * and a non-2xx or blank reply throws.
     */
    private suspend fun fetchSubscriptionContentViaBackend(key: MobileKey): String {
        val keyId = key.id.toIntOrNull()
            ?: key.id.substringAfter("subscription:", "").toIntOrNull()
            ?: throw MobileApiException(400, "Key id is not numeric")
        val tokens = readTokens() ?: throw MobileApiException(401, "No active session")
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, "Session expired")
        // Besides the bearer token, the request carries a fixed client User-Agent and headers with
        // a hardware id, the OS name and version, and the device model.
        val request = Request.Builder()
            .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/keys/$keyId/subscription-content")
            .get()
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("User-Agent", "v2rayNG/2.2.2")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .header("x-hwid", Utils.getRemnawaveHwid(AngApplication.application))
            .header("x-device-os", "Android")
            .header("x-ver-os", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            .header("x-device-model", Utils.getDeviceModelLabel())
            .build()

        val response = executeRaw(publicClient, request)
        if (!response.isSuccessful) {
            throw MobileApiException(response.code, "Subscription backend fallback failed: HTTP ${response.code}")
        }
        return response.body.takeIf { it.isNotBlank() }
            ?: throw MobileApiException(response.code, "Subscription backend fallback returned empty content")
    }

    // True when every stored server is a "0.0.0.0" placeholder
    private fun hasOnlyDummyServers(): Boolean {
        // An empty list gives false, so callers check for an empty store separately. A server
        // whose config fails to decode does not count as a placeholder.
        val serverList = MmkvManager.decodeAllServerList()
        if (serverList.isEmpty()) return false
        return serverList.all { guid ->
            MmkvManager.decodeServerConfig(guid)?.server == "0.0.0.0"
        }
    }

    /**
     * Replaces all imported state with the servers parsed from the key's connection string, stored
     * under a fixed default group. If no server is parsed, the snapshot is restored when it had
     * servers and the call throws 400; otherwise the earlier selection is carried over where
     * possible.
     */
    private fun importConnectionStringIntoVpn(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ) {
        clearImportedVpnState()

        val (importedCount, _) = AngConfigManager.importBatchConfig(
            key.connectionString,
            "__default_subscription__",
            false
        )
        if (importedCount <= 0) {
            trackProfileImportDiagnostic(
                eventType = "connection_string_import_empty",
                key = key,
                errorCode = "connection_string_import_empty",
            )
            if (snapshot.servers.isNotEmpty()) {
                restoreImportedVpnState(snapshot)
            }
            throw MobileApiException(400, localized(R.string.err_import_conn_key))
        }

        restoreSelectedServerAfterRefresh(snapshot)
    }

    /**
     * Sends a diagnostic with the key's URL and connection-string flags. The caller's attributes
     * are copied in afterwards, so a caller attribute with the same name replaces the flag.
     */
    private fun trackProfileImportDiagnostic(
        eventType: String,
        key: MobileKey,
        errorCode: String,
        attrs: JSONObject = JSONObject(),
    ) {
        OnboardingAnalyticsManager.track(
            context = AngApplication.application,
            eventType = eventType,
            sourceScreen = "backend_auth",
            errorCode = errorCode,
            keyId = key.id,
            attrs = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
                val attrKeys = attrs.keys()
                while (attrKeys.hasNext()) {
                    val attrKey = attrKeys.next()
                    put(attrKey, attrs.opt(attrKey))
                }
            },
        )
    }

    /**
     * Keys for the remembered selection: guid, time of the last explicit choice, identity key,
     * endpoint key and title. They let a server be found again after an import gives it a new
     * guid.
     */
    private const val KEY_SELECTED_SERVER_GUID = "pref_selected_server_guid"
    private const val KEY_SELECTED_SERVER_UPDATED_AT = "pref_selected_server_updated_at"
    private const val KEY_SELECTED_SERVER_IDENTITY = "pref_selected_server_identity"
    private const val KEY_SELECTED_SERVER_ENDPOINT = "pref_selected_server_endpoint"
    private const val KEY_SELECTED_SERVER_TITLE = "pref_selected_server_title"

    /**
     * Fetches a fresh bootstrap for an import retry, stores it and resolves the key against it.
     * Throws 401 without a usable session.
     */
    private suspend fun refreshImportResolution(key: MobileKey): ImportResolution {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val fresh = ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val bootstrap = fetchBootstrap(fresh.accessToken)
        writeBootstrap(bootstrap)
        return resolveImportResolution(key, bootstrap, "fresh_bootstrap")
    }

    /**
     * Fills gaps in the key from the bootstrap, using the key with the same id and a subscription
     * that matches by id, by subscription:<id> form, by URL, or by host and title together. For
     * each field the bootstrap key's value wins, then the passed key's, then the subscription's.
     */
    private fun resolveImportResolution(
        key: MobileKey,
        bootstrap: MobileBootstrap?,
        source: String
    ): ImportResolution {
        if (bootstrap == null) {
            return ImportResolution(
                key = key,
                source = source
            )
        }

        val matchedKey = bootstrap.keys.firstOrNull { candidate ->
            candidate.id == key.id
        }
        val matchedSubscription = bootstrap.subscriptions.firstOrNull { candidate ->
            candidate.id == key.id ||
                "subscription:${candidate.id}" == key.id ||
                (key.subscriptionUrl?.isNotBlank() == true && candidate.subscriptionUrl == key.subscriptionUrl) ||
                (key.hostName?.isNotBlank() == true && candidate.hostName == key.hostName && candidate.title == key.title)
        }
        // Values missing from the bootstrap key fall back to the given key, then to the matched subscription
        val resolvedKey = (matchedKey ?: key).copy(
            title = matchedKey?.title ?: key.title,
            hostName = matchedKey?.hostName ?: key.hostName ?: matchedSubscription?.hostName,
            isActive = matchedKey?.isActive ?: key.isActive,
            statusText = matchedKey?.statusText ?: key.statusText,
            expireAtEpochMillis = matchedKey?.expireAtEpochMillis ?: key.expireAtEpochMillis,
            subscriptionUrl = matchedKey?.subscriptionUrl
                ?: key.subscriptionUrl
                ?: matchedSubscription?.subscriptionUrl,
            connectionString = matchedKey?.connectionString
                ?: key.connectionString
                ?: matchedSubscription?.connectionString,
            usedDevices = matchedKey?.usedDevices ?: key.usedDevices ?: matchedSubscription?.usedDevices,
            maxDevices = matchedKey?.maxDevices ?: key.maxDevices ?: matchedSubscription?.maxDevices,
            availableDevices = matchedKey?.availableDevices ?: key.availableDevices ?: matchedSubscription?.availableDevices
        )

        // Example: key "7" with no URL, absent from the bootstrap keys, with subscription "7"
        // present, gets the subscription's URL and the source
        // "cached_bootstrap:subscription_fallback".
        return ImportResolution(
            key = resolvedKey,
            source = if (matchedSubscription != null && matchedKey == null) "$source:subscription_fallback" else source
        )
    }

    /**
     * Returns the cached key with this id, or else a key built from a subscription whose id or
     * subscription:<id> form matches, keeping the requested id. Null when no bootstrap is cached
     * or nothing matches.
     */
    private fun getSelectedImportKey(keyId: String): MobileKey? {
        val bootstrap = readBootstrap() ?: return null
        val exactKey = bootstrap.keys.firstOrNull { candidate -> candidate.id == keyId }
        if (exactKey != null) {
            return exactKey
        }

        val subscription = bootstrap.subscriptions.firstOrNull { candidate ->
            "subscription:${candidate.id}" == keyId || candidate.id == keyId
        } ?: return null

        return MobileKey(
            id = keyId,
            title = subscription.title,
            hostName = subscription.hostName,
            isActive = subscription.isActive,
            statusText = normalizeStatusText(subscription.status, subscription.isActive),
            expireAtEpochMillis = subscription.expireAtEpochMillis,
            subscriptionUrl = subscription.subscriptionUrl,
            connectionString = subscription.connectionString,
            usedDevices = subscription.usedDevices,
            maxDevices = subscription.maxDevices,
            availableDevices = subscription.availableDevices
        )
    }

    private fun resolvePreferredServerGuid(
        preferredGuid: String?,
        previousServers: List<ImportedServerSnapshot>
    ): String? {
        val cleanPreferredGuid = preferredGuid.orEmpty()
        if (cleanPreferredGuid.isNotBlank() && MmkvManager.decodeServerConfig(cleanPreferredGuid) != null) {
            return cleanPreferredGuid
        }

        val previousProfile = previousServers.firstOrNull { snapshot ->
            snapshot.guid == cleanPreferredGuid
        }?.profile ?: return null

        return MmkvManager.decodeAllServerList().firstOrNull { guid ->
            val candidate = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
            candidate == previousProfile ||
                buildServerIdentityKey(candidate) == buildServerIdentityKey(previousProfile)
        }
    }

    /**
     * Chooses a server after a refresh, in this order: keep a valid current selection; else the
     * remembered one; else, if an explicit choice is newer than the snapshot, let
     * ensureSelectedServerExists choose; else match the previously selected profile by equality or
     * identity key; else fall back to ensureSelectedServerExists.
     */
    private fun restoreSelectedServerAfterRefresh(snapshot: ImportedVpnStateSnapshot) {
        val currentSelectedGuid = MmkvManager.selectServer.orEmpty()
        if (currentSelectedGuid.isNotBlank() && MmkvManager.decodeServerConfig(currentSelectedGuid) != null) {
            return
        }

        val currentSelectionUpdatedAt = MmkvManager.decodeSettingsLong(KEY_SELECTED_SERVER_UPDATED_AT, 0L)
        val rememberedGuid = resolveRememberedSelectedServerGuid().orEmpty()
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            MmkvManager.selectServer = rememberedGuid
            return
        }

        // Example: a snapshot time of 100 and a stored time of 200 mean a server was picked after
        // the snapshot, so the snapshot's selection is not restored.
        if (currentSelectionUpdatedAt > snapshot.selectedServerUpdatedAt) {
            // rememberedGuid is blank or no longer decodes here, so it is not a valid preference,
            // and the auto-or-first rule decides.
            ensureSelectedServerExists(rememberedGuid)
            return
        }

        val previousSelectedGuid = snapshot.selectedServerGuid.orEmpty()
        if (previousSelectedGuid.isNotBlank()) {
            val previousSelectedProfile = snapshot.servers.firstOrNull { it.guid == previousSelectedGuid }?.profile
            if (previousSelectedProfile != null) {
                val matchedGuid = MmkvManager.decodeAllServerList().firstOrNull { guid ->
                    val candidate = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                    candidate == previousSelectedProfile ||
                        buildServerIdentityKey(candidate) == buildServerIdentityKey(previousSelectedProfile)
                }
                if (matchedGuid != null) {
                    MmkvManager.selectServer = matchedGuid
                    return
                }
            }
        }

        ensureSelectedServerExists()
    }

    /**
     * Selection order: an empty store clears the selection; then a valid remembered server; then
     * the preferred guid, which defaults to the current selection; then the first auto server;
     * then the first server. Automatic picks remember the server without touching its timestamp.
     */
    private fun ensureSelectedServerExists(preferredGuid: String? = MmkvManager.selectServer) {
        val serverList = MmkvManager.decodeAllServerList()
        if (serverList.isEmpty()) {
            MmkvManager.selectServer = ""
            return
        }

        val rememberedGuid = resolveRememberedSelectedServerGuid().orEmpty()
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            if (MmkvManager.selectServer != rememberedGuid) {
                MmkvManager.selectServer = rememberedGuid
            }
            return
        }

        val cleanPreferredGuid = preferredGuid.orEmpty()
        if (cleanPreferredGuid.isNotBlank() && MmkvManager.decodeServerConfig(cleanPreferredGuid) != null) {
            if (MmkvManager.selectServer != cleanPreferredGuid) {
                MmkvManager.selectServer = cleanPreferredGuid
            }
            rememberSelectedServer(cleanPreferredGuid, touchTimestamp = false)
            return
        }

        val autoServerGuid = findAutoServerGuid(serverList)
        val resolvedGuid = autoServerGuid ?: serverList.firstOrNull()

        if (resolvedGuid.isNullOrBlank()) {
            MmkvManager.selectServer = ""
            return
        }

        MmkvManager.selectServer = resolvedGuid
        rememberSelectedServer(resolvedGuid, touchTimestamp = false)
    }

    /**
     * Joins the fields that describe one server with pipes, as in type|host|443|name|..., so two
     * imports of the same server compare equal even with new guids. Changing the field list
     * changes every identity and stops matches against identities already stored.
     */
    private fun buildServerIdentityKey(profile: ProfileItem): String {
        return listOf(
            profile.configType.name,
            profile.server.orEmpty(),
            profile.serverPort.orEmpty(),
            profile.remarks.orEmpty(),
            profile.network.orEmpty(),
            profile.security.orEmpty(),
            profile.host.orEmpty(),
            profile.path.orEmpty(),
            profile.sni.orEmpty(),
            profile.publicKey.orEmpty(),
            profile.username.orEmpty(),
            profile.method.orEmpty()
        ).joinToString("|")
    }

    /**
     * Holds only type, host and port. It is stored next to the identity key but not used for
     * matching here.
     */
    private fun buildServerEndpointKey(profile: ProfileItem): String {
        return listOf(
            profile.configType.name,
            profile.server.orEmpty(),
            profile.serverPort.orEmpty()
        ).joinToString("|")
    }

    fun buildRememberedServerIdentity(profile: ProfileItem): String {
        return buildServerIdentityKey(profile)
    }

    fun buildRememberedServerEndpoint(profile: ProfileItem): String {
        return buildServerEndpointKey(profile)
    }

    /**
     * Does nothing when the guid has no config that decodes. touchTimestamp defaults to true, for
     * explicit choices.
     */
    fun rememberSelectedServer(guid: String, touchTimestamp: Boolean = true) {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return
        val title = profile.remarks.orEmpty()
        rememberSelectedServerSnapshot(
            guid = guid,
            title = title,
            identityKey = buildServerIdentityKey(profile),
            endpointKey = buildServerEndpointKey(profile),
            touchTimestamp = touchTimestamp
        )
    }

    /**
     * The timestamp is written only when asked for, so automatic picks in
     * ensureSelectedServerExists never look newer than the snapshot time that
     * restoreSelectedServerAfterRefresh compares against.
     */
    fun rememberSelectedServerSnapshot(
        guid: String,
        title: String,
        identityKey: String,
        endpointKey: String,
        touchTimestamp: Boolean = true
    ) {
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_GUID, guid)
        if (touchTimestamp) {
            MmkvManager.encodeSettings(KEY_SELECTED_SERVER_UPDATED_AT, System.currentTimeMillis())
        }
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_IDENTITY, identityKey)
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_ENDPOINT, endpointKey)
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_TITLE, title)
    }

    /**
     * Finds the remembered server in the current store: by guid, then by trimmed title, then any
     * auto server if the title looks like one, then by identity key. Null when nothing matches;
     * the endpoint key is not consulted.
     */
    fun resolveRememberedSelectedServerGuid(): String? {
        val rememberedGuid = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_GUID).orEmpty()
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            return rememberedGuid
        }

        val rememberedTitle = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_TITLE).orEmpty().trim()
        if (rememberedTitle.isNotBlank()) {
            // The first server with an equal trimmed title wins, so two servers with the same name
            // resolve to the one listed earlier.
            MmkvManager.decodeAllServerList().firstOrNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.remarks.orEmpty().trim() == rememberedTitle
            }?.let { return it }

            if (isAutoServerRemark(rememberedTitle)) {
                findAutoServerGuid(MmkvManager.decodeAllServerList())?.let { return it }
            }
        }

        val rememberedIdentity = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_IDENTITY).orEmpty()
        if (rememberedIdentity.isNotBlank()) {
            MmkvManager.decodeAllServerList().firstOrNull { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                buildServerIdentityKey(profile) == rememberedIdentity
            }?.let { return it }
        }

        return null
    }

    private fun findAutoServerGuid(serverList: List<String>): String? {
        for (guid in serverList) {
            val item = MmkvManager.decodeServerConfig(guid) ?: continue
            if (isAutoServerRemark(item.remarks)) return guid
        }
        return null
    }

    /**
     * Lower-cases the remark, turns punctuation into spaces and collapses runs of spaces. Example:
     * "[Auto]" becomes " auto " and matches, while "NL-1" becomes "nl 1" and does not. Any remark
     * that contains one of the two markers matches, such as "Automatic".
     */
    private fun isAutoServerRemark(remarks: String?): Boolean {
        val normalized = remarks
            ?.trim()
            ?.lowercase()
            ?.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            ?.replace(Regex("\\s+"), " ")
            .orEmpty()
        if (normalized.isBlank()) return false
        return normalized == "авто" ||
            normalized == "auto" ||
            normalized.contains("авто") ||
            normalized.contains("auto")
    }

    /**
     * Captures subscriptions, servers with their raw configs, the selection, its time and the
     * selected key, so restoreImportedVpnState can undo an import. Servers whose config does not
     * decode are left out, so they are not restored either.
     */
    private fun snapshotImportedVpnState(): ImportedVpnStateSnapshot {
        return ImportedVpnStateSnapshot(
            selectedServerGuid = MmkvManager.selectServer,
            selectedServerUpdatedAt = MmkvManager.decodeSettingsLong("pref_selected_server_updated_at", 0L),
            selectedKeyId = getSelectedKeyId(),
            subscriptions = MmkvManager.decodeSubscriptions().map { item ->
                ImportedSubscriptionSnapshot(
                    guid = item.guid,
                    item = item.subscription.copy()
                )
            },
            servers = MmkvManager.decodeAllServerList().mapNotNull { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@mapNotNull null
                ImportedServerSnapshot(
                    guid = guid,
                    profile = profile.copy(),
                    rawConfig = MmkvManager.decodeServerRaw(guid)
                )
            }
        )
    }

    /**
     * Wipes the current import and writes the snapshot back. Blank selection or key id values are
     * not written, so the current values stay after the wipe.
     */
    private fun restoreImportedVpnState(snapshot: ImportedVpnStateSnapshot) {
        clearImportedVpnState()
        snapshot.subscriptions.forEach { item ->
            MmkvManager.encodeSubscription(item.guid, item.item)
        }
        snapshot.servers.forEach { item ->
            MmkvManager.encodeServerConfig(item.guid, item.profile)
            item.rawConfig?.let { raw ->
                MmkvManager.encodeServerRaw(item.guid, raw)
            }
        }
        snapshot.selectedServerGuid?.takeIf { it.isNotBlank() }?.let { guid ->
            MmkvManager.selectServer = guid
        }
        MmkvManager.encodeSettings(
            "pref_selected_server_updated_at",
            snapshot.selectedServerUpdatedAt
        )
        snapshot.selectedKeyId?.takeIf { it.isNotBlank() }?.let { keyId ->
            MmkvManager.encodeSettings("pref_auth_selected_key_id", keyId)
        }
    }

    private fun selectInitialServerAfterAuth() {
        val serverList = MmkvManager.decodeAllServerList()
        if (serverList.isEmpty()) {
            MmkvManager.selectServer = ""
            return
        }

        val preferredGuid = findAutoServerGuid(serverList)
            ?: serverList.firstOrNull()
            ?: ""

        if (preferredGuid.isBlank()) {
            MmkvManager.selectServer = ""
            return
        }

        MmkvManager.selectServer = preferredGuid
        rememberSelectedServer(preferredGuid)
    }

    /**
     * Iterates over copies of both lists while removing entries. The selected server id and the
     * remembered selection are not cleared here.
     */
    private fun clearImportedVpnState() {
        MmkvManager.decodeSubscriptions().toList().forEach { item ->
            MmkvManager.removeSubscription(item.guid)
        }
        MmkvManager.decodeAllServerList().toList().forEach { guid ->
            MmkvManager.removeServer(guid)
        }
    }

    /**
     * Also clears the cached app login code along with the selection.
     */
    private fun clearSelectedServerState() {
        MmkvManager.selectServer = ""
        MmkvManager.encodeSettings("pref_selected_server_guid", "")
        MmkvManager.encodeSettings("pref_selected_server_updated_at", 0L)
        MmkvManager.encodeSettings("pref_selected_server_identity", "")
        MmkvManager.encodeSettings("pref_selected_server_endpoint", "")
        MmkvManager.encodeSettings("pref_selected_server_title", "")
        MmkvManager.encodeSettings("pref_app_code_value", "")
        MmkvManager.encodeSettings("pref_app_code_expires_at", 0L)
    }

    /**
     * Empties the tokens, the cached bootstrap and public config, the pending Telegram state, the
     * push bookkeeping, the remembered selection and the logged-in flag. Imported servers,
     * MmkvManager.selectServer, its timestamp, the install id and the attribution data are left
     * alone. execute calls this on any 401.
     */
    private fun clearAuthState() {
        MmkvManager.encodeSettings("pref_auth_access_token", "")
        MmkvManager.encodeSettings("pref_auth_refresh_token", "")
        MmkvManager.encodeSettings("pref_auth_token_type", "")
        MmkvManager.encodeSettings("pref_auth_expires_at", 0L)
        MmkvManager.encodeSettings("pref_auth_refresh_expires_at", 0L)
        MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
        MmkvManager.encodeSettings("pref_auth_public_config", "")
        MmkvManager.encodeSettings("pref_auth_bootstrap", "")
        MmkvManager.encodeSettings("pref_auth_pending_telegram_state", "")
        MmkvManager.encodeSettings("pref_auth_last_login", "")
        MmkvManager.encodeSettings("pref_auth_last_password", "")
        MmkvManager.encodeSettings("pref_push_last_token", "")
        MmkvManager.encodeSettings("pref_push_last_registered_user_id", -1L)
        MmkvManager.encodeSettings("pref_push_last_deeplink_target", "")
        MmkvManager.encodeSettings("pref_push_last_event_type", "")
        MmkvManager.encodeSettings("pref_push_pending_device_counters_refresh", false)
        MmkvManager.encodeSettings("pref_selected_server_guid", "")
        MmkvManager.encodeSettings("pref_selected_server_identity", "")
        MmkvManager.encodeSettings("pref_selected_server_endpoint", "")
        MmkvManager.encodeSettings("pref_selected_server_title", "")
        MmkvManager.encodeSettings("pref_force_initial_server_selection", false)
        MmkvManager.encodeSettings("pref_session_logged_in", false)
    }

    private fun writeTokens(tokens: AuthTokens) {
        MmkvManager.encodeSettings("pref_auth_access_token", tokens.accessToken)
        MmkvManager.encodeSettings("pref_auth_refresh_token", tokens.refreshToken)
        MmkvManager.encodeSettings("pref_auth_token_type", tokens.tokenType)
        MmkvManager.encodeSettings("pref_auth_expires_at", tokens.expiresAtEpochMillis)
        MmkvManager.encodeSettings("pref_auth_refresh_expires_at", tokens.refreshExpiresAtEpochMillis)
    }

    /**
     * Null unless both tokens are non-blank and both expiry stamps are positive; ensureFreshTokens
     * compares expiry with the current time later. A missing token type defaults to Bearer.
     */
    private fun readTokens(): AuthTokens? {
        val accessToken = MmkvManager.decodeSettingsString("pref_auth_access_token").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val refreshToken = MmkvManager.decodeSettingsString("pref_auth_refresh_token").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val tokenType = MmkvManager.decodeSettingsString("pref_auth_token_type", "Bearer") ?: "Bearer"
        val accessExpiry = MmkvManager.decodeSettingsLong("pref_auth_expires_at", 0L)
        val refreshExpiry = MmkvManager.decodeSettingsLong("pref_auth_refresh_expires_at", 0L)
        if (accessExpiry <= 0L || refreshExpiry <= 0L) {
            return null
        }
        return AuthTokens(accessToken, refreshToken, tokenType, accessExpiry, refreshExpiry)
    }

    /**
     * Stores the normalized form and stamps the fetch time that isPublicConfigFresh reads.
     */
    private fun writePublicConfig(config: MobilePublicConfig) {
        MmkvManager.encodeSettings("pref_auth_public_config", JsonUtil.toJson(config.normalized()))
        MmkvManager.encodeSettings("pref_auth_public_config_last_refresh_at", System.currentTimeMillis())
    }

    /**
     * Normalized on read as well, so blank fields come back with their defaults.
     */
    private fun readPublicConfig(): MobilePublicConfig? {
        val raw = MmkvManager.decodeSettingsString("pref_auth_public_config").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val config = JsonUtil.fromJson(raw, MobilePublicConfig::class.java) ?: return null
        return config.normalized()
    }

    /**
     * A missing stamp is never fresh. Example with the ten-minute window: a stamp four minutes old
     * gives true, and one eleven minutes old gives false.
     */
    private fun isPublicConfigFresh(ttlMs: Long): Boolean {
        val lastRefreshAt = MmkvManager.decodeSettingsLong("pref_auth_public_config_last_refresh_at", 0L)
        if (lastRefreshAt <= 0L) return false
        return (System.currentTimeMillis() - lastRefreshAt) < ttlMs
    }

    /**
     * Every write stamps the refresh time, wherever the bootstrap came from.
     */
    private fun writeBootstrap(bootstrap: MobileBootstrap) {
        MmkvManager.encodeSettings("pref_auth_bootstrap", JsonUtil.toJson(bootstrap))
        MmkvManager.encodeSettings(
            "pref_auth_bootstrap_last_refresh_at",
            System.currentTimeMillis()
        )
    }

    /**
     * Sends a state_applied analytics event with the revisions, the counts and whether the VPN
     * state was applied, then flushes the queue. The default keyId is read at the moment of the
     * call.
     */
    private fun recordAppliedState(
        bootstrap: MobileBootstrap,
        source: String,
        vpnStateApplied: Boolean,
        keyId: String? = this.getSelectedKeyId()
    ) {
        val payload = JSONObject()
        bootstrap.bootstrapRevision?.takeIf { it.isNotBlank() }?.let { payload.put("bootstrap_revision", it) }
        bootstrap.subscriptionRevision?.takeIf { it.isNotBlank() }?.let { payload.put("subscription_revision", it) }
        bootstrap.plansRevision?.takeIf { it.isNotBlank() }?.let { payload.put("plans_revision", it) }
        payload.put("vpn_state_applied", vpnStateApplied)
        payload.put("keys_count", bootstrap.keys.size)
        payload.put("plans_count", bootstrap.plans.size)
        payload.put("subscriptions_count", bootstrap.subscriptions.size)
        OnboardingAnalyticsManager.track(
            context = AngApplication.application,
            eventType = "state_applied",
            sourceScreen = source,
            keyId = keyId,
            attrs = payload
        )
        OnboardingAnalyticsManager.flushAsync(AngApplication.application, true)
    }

    /**
     * 24 random bytes encoded as base64url without padding give a 32-character state. SecureRandom
     * makes it unguessable, so it can be matched against the Telegram callback.
     */
    private fun randomState(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    // Tokens count as expired 30 seconds before their actual expiry.
    private fun AuthTokens.isAccessExpired(): Boolean {
        // Example: an expiry at 12:00:00 is treated as expired from 11:59:30, so the token is
        // refreshed rather than sent just before it lapses.
        return System.currentTimeMillis() >= expiresAtEpochMillis - 30_000L
    }

    private fun AuthTokens.isRefreshExpired(): Boolean {
        return System.currentTimeMillis() >= refreshExpiresAtEpochMillis - 30_000L
    }

    // Fills in defaults for blank fields and cleans up the Google client id list.
    private fun MobilePublicConfig.normalized(): MobilePublicConfig {
        // Example: ids [" a ", "a", null, ""] become ["a"]. googleClientId then defaults to "a",
        // and googleEnabled becomes true because an id exists.
        val clientIds = (googleClientIds ?: emptyList())
            .mapNotNull { it?.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val primaryClientId = googleClientId?.trim()?.takeIf { it.isNotBlank() }
            ?: clientIds.firstOrNull()
        val googleEnabled = if (googleEnabled || clientIds.isNotEmpty()) {
            true
        } else {
            !primaryClientId.isNullOrBlank()
        }
        val normalizedBaseUrl = baseUrl.ifBlank { AppConfig.MOBILE_API_BASE_URL }
        return copy(
            baseUrl = normalizedBaseUrl,
            googleEnabled = googleEnabled,
            googleClientId = primaryClientId,
            googleClientIds = clientIds,
            telegramAuthUrl = telegramAuthUrl?.takeIf { it.isNotBlank() } ?: AppConfig.MOBILE_TELEGRAM_AUTH_URL,
            telegramRedirectUri = telegramRedirectUri?.takeIf { it.isNotBlank() } ?: "vpndone://auth/telegram",
            eventStreamUrl = eventStreamUrl?.takeIf { it.isNotBlank() } ?: "${normalizedBaseUrl.trimEnd('/')}/api/mobile/events/stream"
        )
    }

    // When the bootstrap carries no keys, builds them from subscriptions that have a URL or connection string.
    internal fun MobileBootstrap.withSynthesizedKeys(): MobileBootstrap {
        if (this.keys.isNotEmpty()) return this
        // Example: subscription "5" with a URL becomes key "subscription:5". A subscription with
        // neither URL nor connection string adds nothing, so the key list can stay empty.
        val synthesizedKeys = this.subscriptions.mapNotNull { subscription ->
            val hasConfig =
                !subscription.subscriptionUrl.isNullOrBlank() ||
                !subscription.connectionString.isNullOrBlank()
            if (!hasConfig) return@mapNotNull null

            MobileKey(
                id = "subscription:${subscription.id}",
                title = normalizeDisplayLabel(subscription.title, "Ключ"),
                hostName = subscription.hostName,
                isActive = subscription.isActive || subscription.status.equals("active", ignoreCase = true),
                statusText = normalizeStatusText(subscription.status, isActive = subscription.isActive),
                expireAtEpochMillis = subscription.expireAtEpochMillis,
                subscriptionUrl = subscription.subscriptionUrl,
                connectionString = subscription.connectionString,
                usedDevices = subscription.usedDevices,
                maxDevices = subscription.maxDevices,
                availableDevices = subscription.availableDevices
            )
        }
        return this.copy(keys = synthesizedKeys)
    }

    // Fills missing metadata from the fallback bootstrap; keys and subscriptions are kept as they are.
    private fun MobileBootstrap.mergeMetadataInto(
        fallback: MobileBootstrap
    ): MobileBootstrap {
        // The receiver's values win. Example: fresh plans [] with cached plans [A] give [A], while
        // fresh plans [B] stay [B].
        return copy(
            user = user ?: fallback.user,
            plans = if (plans.isNotEmpty()) plans else fallback.plans,
            reviewPrompt = reviewPrompt ?: fallback.reviewPrompt,
            referralProgram = referralProgram ?: fallback.referralProgram,
            subscriptionRevision = subscriptionRevision ?: fallback.subscriptionRevision,
            plansRevision = plansRevision ?: fallback.plansRevision,
            bootstrapRevision = bootstrapRevision ?: fallback.bootstrapRevision
        )
    }

    /**
     * Every token field except token_type must be present; token_type defaults to Bearer. Both
     * expiries must be ISO-8601, or toEpochMillis throws IOException.
     */
    private fun JSONObject.toAuthTokens(): AuthTokens {
        val accessToken = optNullableString("access_token")
            ?: throw MobileApiException(null, localized(R.string.err_no_access_token))
        val refreshToken = optNullableString("refresh_token")
            ?: throw MobileApiException(null, localized(R.string.err_no_refresh_token))
        val tokenType = optNullableString("token_type") ?: "Bearer"
        val expiresAtMillis = toEpochMillis(
            optNullableString("expires_at")
                ?: throw MobileApiException(null, localized(R.string.err_no_expires_at))
        )
        val refreshExpiresAtMillis = toEpochMillis(
            optNullableString("refresh_expires_at")
                ?: throw MobileApiException(null, localized(R.string.err_no_refresh_expires_at))
        )

        return AuthTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            expiresAtEpochMillis = expiresAtMillis,
            refreshExpiresAtEpochMillis = refreshExpiresAtMillis
        )
    }

    /**
     * Entries that are not objects are skipped, but a key without an id throws and fails the whole
     * list.
     */
    private fun JSONArray?.toMobileKeys(): List<MobileKey> {
        if (this == null) return emptyList()
        val result = mutableListOf<MobileKey>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            result += item.toMobileKey()
        }
        return result
    }

    /**
     * Parses one key and accepts several field spellings and nested shapes. The id comes from id,
     * key_id or uuid, and formatKeyDisplayTitle builds the title. The key is active when
     * is_active, active or enabled is true or the status is active.
     */
    internal fun JSONObject.toMobileKey(): MobileKey {
        val id = optNullableString("id")
            ?: optNullableString("key_id")
            ?: optNullableString("uuid")
            ?: throw MobileApiException(null, localized(R.string.err_key_no_id))
        val rawTitle = optNullableString("title")
            ?: optNullableString("name")
            ?: optNullableString("key_name")
            ?: optNullableString("remark")
            ?: optNullableString("email")
        val hostName = normalizeNullableText(
            optNullableString("host_name")
                ?: optNullableString("host")
                ?: optNullableString("server_name")
                ?: optFlexibleObject("server")?.optNullableString("name")
        )
        // With no status field, the text is Active or Inactive according to the flags, and
        // normalizeStatusText then maps it to the localized labels.
        val statusText = normalizeNullableText(
            optNullableString("status_text")
                ?: optNullableString("status")
                ?: optNullableString("state")
                ?: if (
                    optBooleanFlexible("is_active") ||
                    optBooleanFlexible("active") ||
                    optBooleanFlexible("enabled")
                ) "Active" else "Inactive"
        )
        val usedDevices = optDeviceCounter(
            "used_devices",
            "usedDevices",
            "devices_used",
            "devicesCount",
            "clients_used",
            "clients",
            "hwidDevicesUsed",
            "usedDeviceCount",
            "hwidDevicesCount"
        )
        val maxDevices = optDeviceCounter(
            "max_devices",
            "maxDevices",
            "device_limit",
            "deviceLimit",
            "devices_limit",
            "clients_limit",
            "hwidDeviceLimit",
            "limitDevices"
        )
        // Example: used 3 and max 5, with no explicit available count, give 2 available.
        val availableDevices = deriveAvailableDevices(
            usedDevices = usedDevices,
            maxDevices = maxDevices,
            availableDevices = optDeviceCounter(
                "available_devices",
                "availableDevices",
                "devices_available",
                "devicesAvailable",
                "hwidDevicesAvailable"
            )
        )
        val title = formatKeyDisplayTitle(
            keyId = id,
            subscriptionTitle = normalizeNullableText(rawTitle),
            hostName = hostName,
            isTrial = optBooleanFlexible("is_free") ||
                rawTitle?.contains("bot.local", ignoreCase = true) == true ||
                rawTitle?.contains("free", ignoreCase = true) == true
        )

        return MobileKey(
            id = id,
            title = title,
            hostName = hostName,
            isActive = optBooleanFlexible("is_active") ||
                optBooleanFlexible("active") ||
                optBooleanFlexible("enabled") ||
                optString("status").equals("active", ignoreCase = true),
            statusText = normalizeStatusText(
                statusText,
                isActive = optBooleanFlexible("is_active") ||
                    optBooleanFlexible("active") ||
                    optBooleanFlexible("enabled") ||
                    optString("status").equals("active", ignoreCase = true)
            ),
            expireAtEpochMillis = optEpochMillisFlexible("expiry_date")
                ?: optEpochMillisFlexible("expires_at")
                ?: optEpochMillisFlexible("expire_at"),
            subscriptionUrl = normalizeSubscriptionUrlForImport(
                optNullableString("subscription_url")
                    ?: optNullableString("subscriptionUrl")
                    ?: optFlexibleObject("subscription")?.optNullableString("url")
                    ?: optFlexibleObject("links")?.optNullableString("subscription_url")
            ),
            connectionString = optNullableString("connection_string")
                ?: optNullableString("connectionString")
                ?: optFlexibleObject("connection")?.optNullableString("connection_string")
                ?: optFlexibleObject("links")?.optNullableString("connection_string"),
            usedDevices = usedDevices,
            maxDevices = maxDevices,
            availableDevices = availableDevices,
            autorenewSubscriptionId = optNullableString("autorenew_subscription_id"),
            autorenewStatus = optNullableString("autorenew_status")
        )
    }

    /**
     * Entries without an id use their position as text, so the third entry becomes "2". The title
     * defaults to a fixed label, and the status is normalized to the localized labels.
     */
    private fun JSONArray?.toMobileSubscriptions(): List<MobileSubscriptionInfo> {
        if (this == null) return emptyList()
        val result = mutableListOf<MobileSubscriptionInfo>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val usedDevices = item.optDeviceCounter(
                "used_devices",
                "usedDevices",
                "devices_used",
                "devicesCount",
                "clients_used",
                "clients",
                "hwidDevicesUsed",
                "usedDeviceCount",
                "hwidDevicesCount"
            )
            val maxDevices = item.optDeviceCounter(
                "max_devices",
                "maxDevices",
                "device_limit",
                "deviceLimit",
                "devices_limit",
                "clients_limit",
                "hwidDeviceLimit",
                "limitDevices"
            )
            val availableDevices = deriveAvailableDevices(
                usedDevices = usedDevices,
                maxDevices = maxDevices,
                availableDevices = item.optDeviceCounter(
                    "available_devices",
                    "availableDevices",
                    "devices_available",
                    "devicesAvailable",
                    "hwidDevicesAvailable"
                )
            )
            result += MobileSubscriptionInfo(
                id = item.optNullableString("id")
                    ?: item.optNullableString("subscription_id")
                    ?: index.toString(),
                title = normalizeDisplayLabel(
                    item.optNullableString("title")
                        ?: item.optNullableString("name")
                        ?: item.optNullableString("profile_title"),
                    "Подписка"
                ),
                status = normalizeStatusText(
                    item.optNullableString("status"),
                    isActive = item.optBooleanFlexible("is_active") ||
                        item.optBooleanFlexible("active") ||
                        item.optBooleanFlexible("enabled") ||
                        item.optString("status").equals("active", ignoreCase = true)
                ),
                expireAtEpochMillis = item.optEpochMillisFlexible("expiry_date")
                    ?: item.optEpochMillisFlexible("expires_at"),
                subscriptionUrl = normalizeSubscriptionUrlForImport(
                    item.optNullableString("subscription_url")
                        ?: item.optNullableString("subscriptionUrl")
                        ?: item.optFlexibleObject("links")?.optNullableString("subscription_url")
                        ?: item.optFlexibleObject("subscription")?.optNullableString("url")
                ),
                connectionString = item.optNullableString("connection_string")
                    ?: item.optNullableString("connectionString")
                    ?: item.optFlexibleObject("links")?.optNullableString("connection_string"),
                usedDevices = usedDevices,
                maxDevices = maxDevices,
                availableDevices = availableDevices,
                hostName = normalizeNullableText(
                    item.optNullableString("host_name")
                        ?: item.optNullableString("host")
                        ?: item.optNullableString("server_name")
                ),
                isActive = item.optBooleanFlexible("is_active") ||
                    item.optBooleanFlexible("active") ||
                    item.optBooleanFlexible("enabled") ||
                    item.optString("status").equals("active", ignoreCase = true)
            )
        }
        return result
    }

    /**
     * Byte counts may be strings or numbers, under snake_case or camelCase names. Null when
     * nothing is set: not eligible, no reason, no bytes and not shown.
     */
    private fun JSONObject.toMobileReviewPrompt(): MobileReviewPrompt? {
        val eligible = optBooleanFlexible("eligible")
        val reason = optNullableString("reason").orEmpty()
        val consumedBytes = optNullableString("consumed_bytes")?.toLongOrNull()
            ?: optNullableString("consumedBytes")?.toLongOrNull()
            ?: optLong("consumed_bytes", optLong("consumedBytes", 0L))
        val thresholdBytes = optNullableString("threshold_bytes")?.toLongOrNull()
            ?: optNullableString("thresholdBytes")?.toLongOrNull()
            ?: optLong("threshold_bytes", optLong("thresholdBytes", 0L))
        val alreadyShown = optBooleanFlexible("already_shown") || optBooleanFlexible("alreadyShown")
        if (!eligible && reason.isBlank() && consumedBytes <= 0L && thresholdBytes <= 0L && !alreadyShown) {
            return null
        }
        return MobileReviewPrompt(
            eligible = eligible,
            reason = reason,
            consumedBytes = consumedBytes,
            thresholdBytes = thresholdBytes,
            alreadyShown = alreadyShown
        )
    }

    /**
     * referrer_reward_days defaults to reward_days. Example: reward_days 7 alone gives 7 days for
     * the referrer and 0 for the invitee. Null when the whole section is empty.
     */
    private fun JSONObject.toMobileReferralProgram(): MobileReferralProgram? {
        val enabled = optBooleanFlexible("enabled")
        val rewardType = optNullableString("reward_type")
        val rewardDays = optNullableString("reward_days")?.toIntOrNull()
            ?: optInt("reward_days", 0)
        val referrerRewardDays = optNullableString("referrer_reward_days")?.toIntOrNull()
            ?: optInt("referrer_reward_days", rewardDays)
        val inviteeRewardDays = optNullableString("invitee_reward_days")?.toIntOrNull()
            ?: optInt("invitee_reward_days", 0)
        val inviteeBenefitText = optNullableString("invitee_benefit_text")
        val utmSource = optNullableString("utm_source")
        val referralCode = optNullableString("referral_code")
        val playStoreUrl = optNullableString("play_store_url")
        if (
            !enabled &&
            rewardType.isNullOrBlank() &&
            rewardDays <= 0 &&
            referrerRewardDays <= 0 &&
            inviteeRewardDays <= 0 &&
            inviteeBenefitText.isNullOrBlank() &&
            referralCode.isNullOrBlank() &&
            playStoreUrl.isNullOrBlank()
        ) {
            return null
        }
        return MobileReferralProgram(
            enabled = enabled,
            rewardType = rewardType,
            rewardDays = rewardDays,
            referrerRewardDays = referrerRewardDays,
            inviteeRewardDays = inviteeRewardDays,
            inviteeBenefitText = inviteeBenefitText,
            utmSource = utmSource,
            referralCode = referralCode,
            playStoreUrl = playStoreUrl
        )
    }

    /**
     * The balance comes from balance, then main_balance, then wallet.balance. A missing username
     * or email becomes empty text.
     */
    private fun toMobileUser(obj: JSONObject): MobileUser = MobileUser(
        userId = optLongOrNull(obj, "user_id"),
        webUserId = optLongOrNull(obj, "web_user_id"),
        username = optNullableString(obj, "username").orEmpty(),
        email = optNullableString(obj, "email").orEmpty(),
        telegramLinked = optBooleanFlexible(obj, "telegram_linked"),
        telegramId = optLongOrNull(obj, "telegram_id"),
        googleLinked = optBooleanFlexible(obj, "google_linked"),
        balanceRub = optDoubleOrNull(obj, "balance")
            ?: optDoubleOrNull(obj, "main_balance")
            ?: optFlexibleObject(obj, "wallet")?.let { optDoubleOrNull(it, "balance") }
    )

    /**
     * A plan without is_active counts as active. Example: {"id":3,"price":199} gives plan 3 at
     * 199.0 in RUB, with 0 months and 0 days and a fixed default title.
     */
    private fun toMobilePlans(arr: JSONArray?): List<MobilePlan> {
        val out = mutableListOf<MobilePlan>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val title = normalizeDisplayLabel(
                optNullableString(obj, "plan_name") ?: optNullableString(obj, "title"),
                "Тариф"
            )
            out.add(
                MobilePlan(
                    id = obj.optInt("plan_id", obj.optInt("id", 0)),
                    hostName = optNullableString(obj, "host_name"),
                    title = title,
                    priceRub = obj.optDouble("price_rub", obj.optDouble("price", 0.0)),
                    months = obj.optInt("months", 0),
                    durationDays = obj.optInt("duration_days", 0),
                    isActive = optBooleanFlexible(obj, "is_active") || !obj.has("is_active"),
                    currency = optNullableString(obj, "currency").orEmpty().ifBlank { "RUB" },
                    priceDisplay = optNullableString(obj, "price_display").orEmpty(),
                    priceConverted = obj.optDouble("price_converted", 0.0)
                )
            )
        }
        return out
    }

    /**
     * Each price field accepts a short name and an _rub name. Entries without a positive id are
     * skipped.
     */
    internal fun toPromoPreviewPlans(arr: JSONArray?): List<PromoPreviewPlan> {
        val out = mutableListOf<PromoPreviewPlan>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val planId = obj.optInt("plan_id", obj.optInt("id", 0))
            if (planId <= 0) continue
            out.add(
                PromoPreviewPlan(
                    planId = planId,
                    originalPriceRub = obj.optDouble("original_price", obj.optDouble("original_price_rub", 0.0)),
                    finalPriceRub = obj.optDouble("final_price", obj.optDouble("final_price_rub", 0.0)),
                    discountRub = obj.optDouble("discount", obj.optDouble("discount_rub", 0.0))
                )
            )
        }
        return out
    }

    /**
     * Example: event name "message" with payload {"event_type":"plans_updated"} gives
     * plans_updated. A payload that is not JSON keeps the trimmed event name, and a blank name
     * becomes message.
     */
    internal fun resolveServerEventType(eventName: String, rawData: String?): String {
        val fromPayload = runCatching {
            val payload = JSONObject(rawData.orEmpty())
            optNullableString(payload, "event_type")
        }.getOrNull()

        if (!fromPayload.isNullOrBlank()) {
            return fromPayload
        }

        val safeEventName = eventName.trim()
        return if (safeEventName.isBlank()) "message" else safeEventName
    }

    suspend fun warmStartSessionFromCache(): Boolean = withContext(Dispatchers.IO) {
        return@withContext warmStartSessionFromCacheBlock()
    }

    /**
     * Restores a usable state from the cache only, with no network call and no token check. True
     * means a cached bootstrap with a selectable key and imported servers that decode exist, and a
     * valid server is selected.
     */
    private suspend fun warmStartSessionFromCacheBlock(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val bootstrap = readBootstrap()?.withSynthesizedKeys() ?: return@withContext false
            val selectedKey = resolveSelectedKey(bootstrap) ?: return@withContext false
            MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
            val hasBootstrapServer = MmkvManager.decodeAllServerList()
                .any { MmkvManager.decodeServerConfig(it) != null }
            if (!hasBootstrapServer) return@withContext false
            val selectedServer = MmkvManager.selectServer.orEmpty()
            if (selectedServer.isBlank() || MmkvManager.decodeServerConfig(selectedServer) == null) {
                ensureSelectedServerExists()
            }
            MmkvManager.decodeAllServerList().isNotEmpty()
        }
    }

    /**
     * Absolute http, https, content and file URLs pass through unchanged; other values are joined
     * to the API base. Example: "uploads/a.jpg" and "/uploads/a.jpg" give the same joined URL.
     */
    private fun normalizeSupportMediaUrl(raw: String?): String? {
        val cleanRaw = raw?.trim().orEmpty()
        if (cleanRaw.isBlank()) return null

        val lowered = cleanRaw.lowercase(Locale.ROOT)
        val isAbsolute = lowered.startsWith("http://") || lowered.startsWith("https://")
        val isContentUri = lowered.startsWith("content://") || lowered.startsWith("file://")
        if (isAbsolute || isContentUri) {
            return cleanRaw
        }

        val path = if (cleanRaw.startsWith("/")) cleanRaw else "/$cleanRaw"
        return AppConfig.MOBILE_API_BASE_URL.trimEnd('/') + path
    }

    /**
     * An absent field, JSON null, blank text and the literal text "null" all read as null.
     */
    internal fun optNullableString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        if (value.isNullOrBlank() || value == "null") return null
        return value
    }

    @JvmName("optNullableStringOf")
    internal fun JSONObject.optNullableString(key: String): String? = optNullableString(this, key)

    /**
     * Example: {"plans":[...]} and {"plans":{"items":[...]}} both give the array. An object with
     * none of the four list fields gives null.
     */
    internal fun optFlexibleArray(obj: JSONObject, key: String): JSONArray? {
        obj.optJSONArray(key)?.let { return it }
        val nested = obj.optJSONObject(key) ?: return null
        return nested.optJSONArray("items")
            ?: nested.optJSONArray("results")
            ?: nested.optJSONArray("data")
            ?: nested.optJSONArray("list")
    }

    @JvmName("optFlexibleArrayOf")
    internal fun JSONObject.optFlexibleArray(key: String): JSONArray? = optFlexibleArray(this, key)

    /**
     * Looks only one level deep: first directly, then under data, result and payload.
     */
    internal fun optFlexibleObject(obj: JSONObject, key: String): JSONObject? {
        obj.optJSONObject(key)?.let { return it }
        obj.optJSONObject("data")?.optJSONObject(key)?.let { return it }
        obj.optJSONObject("result")?.optJSONObject(key)?.let { return it }
        obj.optJSONObject("payload")?.optJSONObject(key)?.let { return it }
        return null
    }

    @JvmName("optFlexibleObjectOf")
    internal fun JSONObject.optFlexibleObject(key: String): JSONObject? = optFlexibleObject(this, key)

    /**
     * A numeric string is parsed directly; any other value that is present goes through optLong.
     */
    private fun optLongOrNull(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.toLongOrNull() ?: obj.optLong(key)
    }

    private fun optDoubleOrNull(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.toDoubleOrNull() ?: obj.optDouble(key)
    }

    /**
     * Example: "3" gives 3, and 3.7 gives 3 because optInt truncates.
     */
    private fun optIntOrNullFlexible(obj: JSONObject, key: String): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.toIntOrNull() ?: runCatching { obj.optInt(key) }.getOrNull()
    }

    /**
     * The names are tried in order on the object itself, then inside device_counters, devices and
     * hwid. Example: {"devices":{"used":2}} with the name "used" gives 2 when no direct field
     * matches.
     */
    private fun optDeviceCounter(parent: JSONObject, vararg names: String): Int? {
        names.forEach { name ->
            optIntOrNullFlexible(parent, name)?.let { return it }
        }
        listOf("device_counters", "devices", "hwid").forEach { containerKey ->
            val container = optFlexibleObject(parent, containerKey) ?: return@forEach
            names.forEach { name ->
                optIntOrNullFlexible(container, name)?.let { return it }
            }
        }
        return null
    }

    @JvmName("optDeviceCounterOf")
    private fun JSONObject.optDeviceCounter(vararg names: String): Int? = optDeviceCounter(this, *names)

    /**
     * Example: used 6 and max 5 give 0, not -1. A negative max or a missing counter gives null.
     */
    private fun deriveAvailableDevices(usedDevices: Int?, maxDevices: Int?, availableDevices: Int?): Int? {
        if (availableDevices != null) return availableDevices
        if (usedDevices != null && maxDevices != null && maxDevices >= 0) {
            return (maxDevices - usedDevices).coerceAtLeast(0)
        }
        return null
    }

    /**
     * True for JSON true, the text "true" in any letter case, and 1 or "1"; "yes" and 0 give
     * false.
     */
    internal fun optBooleanFlexible(obj: JSONObject, key: String): Boolean {
        if (!obj.has(key) || obj.isNull(key)) return false
        return obj.optString(key).equals("true", ignoreCase = true) ||
            obj.optInt(key) == 1 ||
            obj.optBoolean(key)
    }

    @JvmName("optBooleanFlexibleOf")
    internal fun JSONObject.optBooleanFlexible(key: String): Boolean = optBooleanFlexible(this, key)

    // Numeric values below 10^10 are taken as epoch seconds and scaled to millis.
    private fun optEpochMillisFlexible(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        when (raw) {
            is Number -> {
                val value = raw.toLong()
                // Example: 1700000000 is taken as seconds and becomes 1700000000000, while a value
                // of 10,000,000,000 or more is kept as milliseconds.
                return if (value < 10_000_000_000L) value * 1000L else value
            }
            else -> {
                val text = optNullableString(obj, key) ?: return null
                text.toLongOrNull()?.let { longValue ->
                    return if (longValue < 10_000_000_000L) longValue * 1000L else longValue
                }
                // Text that is neither a number nor ISO-8601 throws IOException, which fails the
                // whole key or subscription parse.
                return toEpochMillis(text)
            }
        }
    }

    @JvmName("optEpochMillisFlexibleOf")
    private fun JSONObject.optEpochMillisFlexible(key: String): Long? = optEpochMillisFlexible(this, key)

    /**
     * Instant.parse accepts ISO-8601 instant text with a time zone designator; any other text
     * becomes an IOException.
     */
    private fun toEpochMillis(value: String): Long {
        return runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse { throw IOException("Некорректная дата: $value") }
    }

    /**
     * Example: an active 30-day plan at 300 comes before an active 90-day plan at 200, and both
     * come before any inactive plan.
     */
    private fun sortedForDisplay(items: List<MobilePlan>): List<MobilePlan> {
        return items.sortedWith(
            compareBy<MobilePlan> { if (it.isActive) 0 else 1 }
                .thenBy { normalizedDays(it) }
                .thenBy { it.priceRub }
        )
    }

    /**
     * Example: 3 months count as 90 days, and a plan with neither field sorts last.
     */
    internal fun normalizedDays(item: MobilePlan): Int {
        return when {
            item.durationDays > 0 -> item.durationDays
            item.months > 0 -> item.months * 30
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Example: id "12", title "Basic (PRO)" and trial true give "<key word> #12 [FREE] (PRO)". An
     * id that is not a positive integer gives the cleaned title, or the key word when the title is
     * blank.
     */
    private fun formatKeyDisplayTitle(
        keyId: String?,
        subscriptionTitle: String?,
        hostName: String?,
        isTrial: Boolean
    ): String {
        val id = keyId?.toIntOrNull()
        val brand = localized(R.string.brand_key_word)
        if (id != null && id > 0) {
            val tier = inferKeyTier(subscriptionTitle, hostName)
            return buildString {
                append(brand)
                append(" #")
                append(id)
                if (isTrial) {
                    append(" [FREE]")
                }
                if (!tier.isNullOrBlank()) {
                    append(" (")
                    append(tier)
                    append(")")
                }
            }
        }
        return normalizeDisplayLabel(subscriptionTitle, brand)
    }

    /**
     * A tier in parentheses in the title wins, unless the title's encoding looks damaged.
     * Otherwise the host is used. Example: host "nl" gives NL, while a dotted host such as
     * "nl.example" gives null.
     */
    private fun inferKeyTier(subscriptionTitle: String?, hostName: String?): String? {
        val cleanTitle = subscriptionTitle?.takeIf { !looksMojibake(it) }.orEmpty()
        val parenTier = Regex("\\(([^)]+)\\)")
            .find(cleanTitle)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (parenTier.isNotBlank()) return parenTier

        val host = hostName.orEmpty().trim()
        if (host.isBlank()) return null
        if ('.' in host) return null
        if (host.equals("contact support", ignoreCase = true)) return null
        return host.uppercase(Locale.ROOT)
    }

    /**
     * Blank input gives the fallback. The bare English words key, plan and subscription, in any
     * letter case, are replaced with fixed Cyrillic labels.
     */
    private fun normalizeDisplayLabel(raw: String?, fallback: String): String {
        val text = normalizeNullableText(raw).orEmpty()
        if (text.isBlank()) return fallback
        return when (text.lowercase(Locale.ROOT)) {
            "key" -> "Ключ"
            "plan" -> "Тариф"
            "subscription" -> "Подписка"
            else -> text
        }
    }

    /**
     * Known English and Cyrillic status words map to the localized active and inactive labels.
     * Blank input gives the label that matches isActive, and any other text passes through
     * unchanged.
     */
    private fun normalizeStatusText(raw: String?, isActive: Boolean): String {
        val activeLabel = localized(R.string.brand_key_active)
        val inactiveLabel = localized(R.string.brand_key_inactive)
        val fallback = if (isActive) activeLabel else inactiveLabel
        val text = normalizeNullableText(raw).orEmpty()
        if (text.isBlank()) return fallback
        return when (text.lowercase(Locale.ROOT)) {
            "active", "paid", "enabled", "активен" -> activeLabel
            "inactive", "expired", "disabled", "неактивен" -> inactiveLabel
            else -> text
        }
    }

    /**
     * Trims, repairs damaged text encoding, trims again, and returns null for blank text.
     */
    private fun normalizeNullableText(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null
        return TextEncodingUtil.repairMojibake(clean).trim().ifBlank { null }
    }

    /**
     * Only trims; blank input gives null.
     */
    private fun normalizeSubscriptionUrlForImport(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null
        return clean
    }

    /**
     * Text counts as damaged when the repair step changes it.
     */
    private fun looksMojibake(value: String): Boolean {
        if (value.isBlank()) return false
        return TextEncodingUtil.repairMojibake(value) != value
    }

}
