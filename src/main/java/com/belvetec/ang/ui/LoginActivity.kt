/*
 * Runs the sign-in screen. On launch it either goes straight to MainActivity, restores a stored
 * session, handles a Telegram callback URI, or shows the login choices: a code, Google or
 * Telegram. Once a MobileBootstrap is ready, completeLogin refreshes it and tries a trial
 * activation when the account has no provisioned access. It then polls with growing delays until
 * an imported server config exists, and only after that replaces the task with MainActivity.
 * Cross-launch state lives in MmkvManager settings keys such as "pref_session_logged_in" and the
 * trial trace flags. Legacy Google Sign-In callbacks are bridged into coroutines through one
 * stored continuation.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileApiException
import com.belvetec.ang.auth.MobileBootstrap
import com.belvetec.ang.auth.MobilePublicConfig
import com.belvetec.ang.auth.TrialActivationResult
import com.belvetec.ang.databinding.ActivityLoginBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AppodealManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.handler.PushNavigationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LoginActivity : BaseActivity() {
    /**
     * Inflated on first use; the warm-start path in onCreate returns before touching it, so no
     * layout is built when jumping straight to the main screen.
     */
    private val binding by lazy { ActivityLoginBinding.inflate(layoutInflater) }
    /**
     * Null until onCreate's login path or preloadPublicConfig fills it;
     * resolveImmediatePublicConfig substitutes the built-in fallback while it is null.
     */
    private var cachedPublicConfig: MobilePublicConfig? = null
    /**
     * Holds the client from the most recent requestLegacyGoogleIdToken call; each call replaces
     * it.
     */
    private var legacyGoogleSignInClient: GoogleSignInClient? = null
    /**
     * The one coroutine waiting for a legacy Google token. Every resume site nulls this slot
     * before resuming, so the silent-sign-in listeners and the launcher result cannot resume the
     * same continuation twice.
     */
    private var pendingLegacyGoogleContinuation: Continuation<String>? = null
    /**
     * Re-entry guard for completeLogin: set when completion starts and cleared on success, on
     * failure, by Retry, and when session restore fails.
     */
    private var loginCompletionInFlight = false

    /**
     * Receives the interactive Google Sign-In result started from requestLegacyGoogleIdToken; when
     * no continuation is waiting, for example after cancellation, the result is ignored.
     */
    private val legacyGoogleLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val continuation = pendingLegacyGoogleContinuation ?: return@registerForActivityResult
            // Cleared before resuming so a late silent-sign-in listener finds nothing to resume.
            pendingLegacyGoogleContinuation = null
            val accountTask = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException when the returned task holds a failure status.
                val account = accountTask.getResult(ApiException::class.java)
                continuation.resume(account.extractIdToken())
            } catch (error: ApiException) {
                continuation.resumeWithException(
                    when (error.statusCode) {
                        // User cancellation maps to the localized cancelled message; any other
                        // status keeps the exception's own message, or the generic failure text
                        // when it has none.
                        GoogleSignInStatusCodes.SIGN_IN_CANCELLED, CommonStatusCodes.CANCELED ->
                            IllegalStateException(getString(R.string.brand_google_sign_in_cancelled))
                        else ->
                            IllegalStateException(error.localizedMessage ?: error.message ?: getString(R.string.brand_google_sign_in_failed))
                    }
                )
            } catch (error: Exception) {
                // Other exceptions, such as the missing-token error from extractIdToken, pass
                // through unchanged.
                continuation.resumeWithException(error)
            }
        }

    /**
     * Expects the finished Telegram flow to return a callback URL under "extra_callback_url"; a
     * non-OK result or a blank URL just restores the login form.
     */
    val telegramAuthLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                showAuthState(isLoading = false)
                return@registerForActivityResult
            }

            val callbackUrl = result.data?.getStringExtra("extra_callback_url")
            if (callbackUrl.isNullOrBlank()) {
                showAuthState(isLoading = false)
            } else {
                // The parsed URL takes the same route as a Telegram deep link arriving in onCreate
                // or onNewIntent.
                handleTelegramCallback(Uri.parse(callbackUrl))
            }
        }

    /**
     * Variant whose result carries the raw Telegram payload under "extra_telegram_payload" instead
     * of a callback URL.
     */
    val telegramDirectAuthLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                showAuthState(isLoading = false)
                return@registerForActivityResult
            }

            val payload = result.data?.getStringExtra("extra_telegram_payload")
            if (payload.isNullOrBlank()) {
                showAuthState(isLoading = false)
            } else {
                // The loading view is shown before the coroutine starts, so the form is hidden for
                // the whole network call.
                showBootstrapState()
                lifecycleScope.launch { authenticateWithTelegramPayload(payload) }
            }
        }

    /**
     * Chooses among three routes: warm start into main, stored-session restore, or the login form
     * (a Telegram callback in the launch URI is handled from the form route).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentUri = intent?.data
        // Written true by completeLogin before access preparation, so it can be true even when the
        // last preparation failed.
        val hasStoredSession = MmkvManager.decodeSettingsBool("pref_session_logged_in", false)
        // Push extras are stored before any routing, so they are also kept on the warm-start path
        // that finishes this activity at once.
        rememberNotificationIntent(intent)
        // A Telegram callback wins over a stored session, so a callback that arrives while the
        // flag is set is still processed.
        if (!isTelegramCallback(intentUri) && hasStoredSession) {
            // Warm start requires both a stored bootstrap with access and a decodable imported
            // server config; otherwise restoreSession runs the full preparation again.
            if (isLocalAccessReadyForMain()) {
                openMain(warmStartSession = true)
                return
            }
            setContentView(binding.root)
            bindActions()
            restoreSession()
            return
        }

        setContentView(binding.root)
        bindActions()
        if (isTelegramCallback(intentUri)) {
            intentUri?.let(::handleTelegramCallback)
            return
        }
        // The built-in config is applied before the network fetch so the login buttons appear at
        // once; preloadPublicConfig later replaces it.
        cachedPublicConfig = buildFastPublicConfigFallback()
        binding.btnTelegramLogin.isVisible = true
        binding.btnGoogleLogin.isVisible = true
        showAuthState(isLoading = false)
        preloadPublicConfig()
    }

    /**
     * setIntent makes the new intent the one whose extras openMain copies into MainActivity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        rememberNotificationIntent(intent)
        // Only URIs that pass isTelegramCallback are acted on; other data on a new intent is
        // ignored.
        intent.data?.takeIf(::isTelegramCallback)?.let(::handleTelegramCallback)
    }

    private fun bindActions() {
        // Retry restarts session restore only when a session flag exists; the guard is reset first
        // because completeLogin returns early while it is set.
        binding.btnLoadingRetry.setOnClickListener {
            if (MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
                loginCompletionInFlight = false
                restoreSession()
            } else {
                showAuthState(isLoading = false)
            }
        }
        binding.btnLoadingSupport.setOnClickListener { openLoadingSupport() }

        binding.btnLogin.setOnClickListener {
            // Missing text becomes an empty string, which the code check rejects.
            val code = binding.etCode.text?.toString()?.trim().orEmpty()
            // An invalid code only shows a toast; the form stays usable and no progress view
            // appears.
            if (!isAcceptedLoginCode(code)) {
                toast(R.string.brand_code_login_invalid)
                return@setOnClickListener
            }
            showAuthProgressState()
            lifecycleScope.launch { signInWithCode(code) }
        }

        binding.btnGoogleLogin.setOnClickListener {
            showAuthProgressState()
            lifecycleScope.launch { signInWithGoogle() }
        }

        binding.btnTelegramLogin.setOnClickListener {
            showAuthProgressState()
            lifecycleScope.launch { beginTelegramLogin() }
        }
    }

    /**
     * Applies the cached or fallback visibility at once, then fetches the server config and
     * reapplies it; a fetch failure falls back to showing both Telegram and Google buttons.
     */
    private fun preloadPublicConfig() {
        val fallbackConfig = cachedPublicConfig ?: buildFastPublicConfigFallback()
        cachedPublicConfig = fallbackConfig
        binding.btnTelegramLogin.isVisible = fallbackConfig.telegramEnabled
        binding.btnGoogleLogin.isVisible = shouldShowGoogleLogin(fallbackConfig)

        lifecycleScope.launch {
            runCatching { BackendAuthManager.getLoginPublicConfig(true) }
                .onSuccess { publicConfig ->
                    cachedPublicConfig = publicConfig
                    binding.btnTelegramLogin.isVisible = publicConfig.telegramEnabled
                    binding.btnGoogleLogin.isVisible = shouldShowGoogleLogin(publicConfig)
                }
                .onFailure {
                    cachedPublicConfig = buildFastPublicConfigFallback()
                    binding.btnTelegramLogin.isVisible = true
                    binding.btnGoogleLogin.isVisible = true
                }
        }
    }

    /**
     * Google shows when it is enabled or any client ID exists. Example: enabled false, an empty
     * list and googleClientId "abc" gives true; enabled false, an empty list and googleClientId "
     * " gives false.
     */
    private fun shouldShowGoogleLogin(publicConfig: MobilePublicConfig): Boolean {
        val hasAnyGoogleClientId = publicConfig.googleClientIds.isNotEmpty() || !publicConfig.googleClientId.isNullOrBlank()
        return publicConfig.googleEnabled || hasAnyGoogleClientId
    }

    /**
     * Returns without waiting on the network, using the cached config or the built-in fallback.
     */
    fun resolveImmediatePublicConfig(): MobilePublicConfig =
        cachedPublicConfig ?: buildFastPublicConfigFallback()

    /**
     * Accepts exactly six digits, such as "123456", or the prefix "GPREVIEW-" in any case followed
     * by at least one character, such as "gpreview-x". "12345" and a bare "GPREVIEW-" are
     * rejected. Kotlin's isDigit also accepts non-ASCII Unicode digits.
     */
    private fun isAcceptedLoginCode(code: String): Boolean {
        val trimmed = code.trim()
        return (trimmed.length == 6 && trimmed.all { it.isDigit() }) ||
            (trimmed.startsWith("GPREVIEW-", ignoreCase = true) && trimmed.length > "GPREVIEW-".length)
    }

    /**
     * Rebuilds the session from stored credentials and hands the bootstrap to completeLogin. On
     * any failure it invalidates the session, ignoring errors from that step, and falls back to
     * the login form with a fresh config load.
     */
    private fun restoreSession() {
        showBootstrapState()
        lifecycleScope.launch {
            runCatching { BackendAuthManager.initializeSession() }
                .onSuccess { completeLogin(it) }
                .onFailure {
                    runCatching { BackendAuthManager.invalidateSession() }
                    loginCompletionInFlight = false
                    showAuthState(isLoading = false)
                    preloadPublicConfig()
                }
        }
    }

    /**
     * Shows the loading view first, then finishes the callback in a lifecycle-bound coroutine.
     */
    private fun handleTelegramCallback(uri: Uri) {
        showBootstrapState()
        lifecycleScope.launch { finishTelegramCallback(uri) }
    }

    /**
     * Single entry for a finished login. It persists the session flag, records analytics, then
     * prepares access in a coroutine. Success opens main; failure shows the Retry screen. A call
     * made while another completion is running is dropped.
     */
    fun completeLogin(bootstrap: MobileBootstrap) {
        if (loginCompletionInFlight) {
            return
        }
        loginCompletionInFlight = true
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        AppodealManager.prepareRewardedVideo(this)
        OnboardingAnalyticsManager.track(this, "auth_success", "login")
        // The first key stands as principal; with no keys it is null, so "key_visible" is not
        // tracked.
        val principalKey = bootstrap.keys.firstOrNull()
        OnboardingAnalyticsManager.track(this, "bootstrap_loaded", "login", keyId = principalKey?.id)
        principalKey?.let {
            OnboardingAnalyticsManager.track(this, "key_visible", "login", keyId = it.id)
        }
        // The loading view stays up through preparation, which can span several retry delays.
        showBootstrapState()
        lifecycleScope.launch {
            runCatching {
                prepareAccessBeforeOpeningMain(bootstrap)
            }.onSuccess { preparedBootstrap ->
                OnboardingAnalyticsManager.flushAsync(this@LoginActivity, force = true)
                // Passes false for trial activation because prepareAccessBeforeOpeningMain has
                // already made any trial attempt.
                schedulePostLoginTasks(preparedBootstrap, allowTrialActivation = false)
                loginCompletionInFlight = false
                openMain(warmStartSession = false)
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
                loginCompletionInFlight = false
                OnboardingAnalyticsManager.track(
                    this@LoginActivity,
                    "login_access_ready_blocked",
                    "login",
                    errorCode = normalizeAuthError(error),
                    errorMessage = error.message
                )
                OnboardingAnalyticsManager.flushAsync(this@LoginActivity, force = true)
                // The error screen offers Retry, which reruns restoreSession because the session
                // flag is already set.
                showAccessPrepareError()
            }
        }
    }

    /**
     * Refreshes the bootstrap, attempts a trial when it has no provisioned access, then ensures
     * imported servers exist. Without access it returns the bootstrap, unless the trial failed for
     * a reason other than "trial_used"; then it throws a 503. With access it returns at once if a
     * server is imported, otherwise it polls.
     */
    private suspend fun prepareAccessBeforeOpeningMain(
        initialBootstrap: MobileBootstrap
    ): MobileBootstrap {
        // Uses the freshly fetched bootstrap, or the one passed in when the refresh fails.
        var readyBootstrap = refreshBootstrapForAccess(initialBootstrap)
        // Set only when trial activation failed for a reason other than an already used trial.
        var shouldRecoverAfterFailedTrial = false

        if (!hasProvisionedAccess(readyBootstrap)) {
            // The pending flag is true only while activation runs; each outcome below clears it,
            // and it is cleared again after the block.
            MmkvManager.encodeSettings("pref_trial_auto_activation_pending", true)
            OnboardingAnalyticsManager.track(
                this,
                "trial_activate_requested",
                "login"
            )
            // Any exception from eligibility checks or activation is captured here and handled as
            // a failed trial.
            val trialActivationResult = runCatching { autoActivateTrialIfEligible(readyBootstrap) }
            trialActivationResult
                .onSuccess { activationResult ->
                    if (activationResult == null) {
                        MmkvManager.encodeSettings("pref_trial_auto_activation_pending", false)
                        OnboardingAnalyticsManager.track(
                            this,
                            "trial_activate_skipped",
                            "login"
                        )
                        // Even a skipped trial gets a refresh and a recovery poll, in case access
                        // arrives from the backend anyway.
                        readyBootstrap = refreshBootstrapForAccess(readyBootstrap)
                        readyBootstrap = recoverAccessAfterTrialUncertainty(
                            fallback = readyBootstrap,
                            reason = "trial_activation_skipped"
                        )
                    } else {
                        rememberSuccessfulTrialActivation(activationResult)
                        // The activation's own bootstrap is the fallback if this refresh fails.
                        readyBootstrap = refreshBootstrapForAccess(activationResult.bootstrap)
                    }
                }
                .onFailure { error ->
                    val normalizedError = normalizeTrialError(error)
                    // A "trial_used" failure leaves the flag false, so ending without access
                    // returns normally; any other failure that ends without access becomes an
                    // error below.
                    shouldRecoverAfterFailedTrial = normalizedError != "trial_used"
                    MmkvManager.encodeSettings("pref_trial_auto_activation_pending", false)
                    OnboardingAnalyticsManager.track(
                        this,
                        "trial_activate_failed",
                        "login",
                        errorCode = normalizedError,
                        errorMessage = error.message
                    )
                    // Every failure, including "trial_used", is followed by a recovery poll for
                    // access.
                    readyBootstrap = recoverAccessAfterTrialUncertainty(
                        fallback = readyBootstrap,
                        reason = "trial_activation_failed"
                    )
                }
        }

        MmkvManager.encodeSettings("pref_trial_auto_activation_pending", false)
        // Example: a "timeout" trial failure after which recovery never finds access broadcasts a
        // refresh and throws, so completeLogin shows the error screen. After a "trial_used"
        // failure the same bootstrap is returned and main opens without access.
        if (!hasProvisionedAccess(readyBootstrap)) {
            if (shouldRecoverAfterFailedTrial) {
                notifyBootstrapRefresh()
                throw MobileApiException(503, getString(R.string.err_grant_vpn_failed))
            }
            return readyBootstrap
        }
        // Besides checking, this call may repair the selected server.
        if (ensureImportedVpnStateReady()) {
            return readyBootstrap
        }

        // Access exists but no server config is imported yet, so the polling loop decides the
        // outcome.
        return ensureProvisionedAccessImportedOrThrow(readyBootstrap)
    }

    /**
     * Polls up to five times with delays of 1.5, 3, 4.5, 6 and 7.5 s, 22.5 s in all. It returns
     * the first successfully refreshed bootstrap that has no access or that has a ready import;
     * otherwise it records a failure and throws a 503.
     */
    private suspend fun ensureProvisionedAccessImportedOrThrow(
        initialBootstrap: MobileBootstrap
    ): MobileBootstrap {
        var lastError: Throwable? = null
        repeat(ACCESS_PREPARE_RETRY_COUNT) { attempt ->
            delay(ACCESS_PREPARE_RETRY_DELAY_MS * (attempt + 1))
            val refreshResult = runCatching {
                BackendAuthManager.refreshBootstrap(true)
            }
            refreshResult.onFailure { error ->
                lastError = error
                OnboardingAnalyticsManager.track(
                    this,
                    "login_access_prepare_failed",
                    "login",
                    errorCode = normalizeAuthError(error),
                    errorMessage = error.message
                )
            }
            val refreshedBootstrap = refreshResult.getOrNull()
            // A refresh that reports no access also ends the loop, since there is nothing to
            // import.
            if (refreshedBootstrap != null &&
                (!hasProvisionedAccess(refreshedBootstrap) || ensureImportedVpnStateReady())
            ) {
                return refreshedBootstrap
            }
        }

        // lastError keeps only the most recent refresh failure; if every refresh succeeded but no
        // import became ready, the category is "import_not_ready".
        val errorCategory = lastError?.let { normalizeAuthError(it) } ?: "import_not_ready"
        OnboardingAnalyticsManager.track(
            this,
            "login_access_prepare_failed",
            "login",
            errorCode = errorCategory,
            errorMessage = lastError?.message
        )
        // Listeners are told to refresh before the exception reaches completeLogin.
        notifyBootstrapRefresh()
        throw MobileApiException(503, getString(R.string.err_prepare_vpn_failed))
    }

    /**
     * Polls four times with delays of 1.5, 3, 4.5 and 6 s, 15 s in all, for a bootstrap with
     * access. It keeps the latest successful refresh even without access, and returns the fallback
     * if every refresh fails. The reason and attempt number go into each analytics event.
     */
    private suspend fun recoverAccessAfterTrialUncertainty(
        fallback: MobileBootstrap,
        reason: String
    ): MobileBootstrap {
        var refreshedBootstrap = fallback
        repeat(ACCESS_PROVISION_RECOVERY_RETRY_COUNT) { attempt ->
            delay(ACCESS_PREPARE_RETRY_DELAY_MS * (attempt + 1))
            val recoveryResult = runCatching {
                BackendAuthManager.refreshBootstrap(true)
            }
            recoveryResult.onFailure { error ->
                OnboardingAnalyticsManager.track(
                    this,
                    "login_access_recovery_failed",
                    "login",
                    errorCode = normalizeAuthError(error),
                    errorMessage = error.message,
                    attrs = JSONObject()
                        .put("reason", reason)
                        .put("attempt", attempt + 1)
                )
            }
            val recoveredBootstrap = recoveryResult.getOrNull()
            if (recoveredBootstrap != null) {
                refreshedBootstrap = recoveredBootstrap
                if (hasProvisionedAccess(refreshedBootstrap)) {
                    OnboardingAnalyticsManager.track(
                        this,
                        "login_access_recovery_success",
                        "login",
                        keyId = refreshedBootstrap.keys.firstOrNull()?.id,
                        attrs = JSONObject()
                            .put("reason", reason)
                            .put("attempt", attempt + 1)
                    )
                    // Stops at the first bootstrap with access, skipping any remaining delays.
                    return refreshedBootstrap
                }
            }
        }
        return refreshedBootstrap
    }

    /**
     * One refresh attempt; a failure is tracked and swallowed, and the fallback is returned.
     */
    private suspend fun refreshBootstrapForAccess(fallback: MobileBootstrap): MobileBootstrap {
        val refreshResult = runCatching {
            BackendAuthManager.refreshBootstrap(true)
        }
        refreshResult.onFailure { error ->
            OnboardingAnalyticsManager.track(
                this,
                "login_access_prepare_failed",
                "login",
                errorCode = normalizeAuthError(error),
                errorMessage = error.message
            )
        }
        return refreshResult.getOrElse { fallback }
    }

    /**
     * Access means at least one key, or a subscription with a non-blank URL or connection string.
     * Example: no keys and one subscription with a blank URL but a connection string gives true;
     * no keys and all-blank subscriptions gives false.
     */
    fun hasProvisionedAccess(bootstrap: MobileBootstrap): Boolean {
        return bootstrap.keys.isNotEmpty() || bootstrap.subscriptions.any { subscription ->
            !subscription.subscriptionUrl.isNullOrBlank() || !subscription.connectionString.isNullOrBlank()
        }
    }

    private fun isLocalAccessReadyForMain(): Boolean {
        // Works from the stored bootstrap only, with no network call; a missing stored bootstrap
        // means not ready.
        val bootstrap = BackendAuthManager.readBootstrap() ?: return false
        return hasProvisionedAccess(bootstrap) && ensureImportedVpnStateReady()
    }

    /**
     * Returns true when any listed server GUID decodes to a config. As a side effect it points the
     * selection at the first such server when the current selection is blank or undecodable.
     * Example: list [a, b] where only b decodes and the selection is "" makes b selected and
     * returns true.
     */
    private fun ensureImportedVpnStateReady(): Boolean {
        val firstImportedServer = MmkvManager.decodeAllServerList()
            .firstOrNull { guid -> MmkvManager.decodeServerConfig(guid) != null }
            ?: return false
        val selectedServerId = MmkvManager.selectServer.orEmpty()
        if (selectedServerId.isBlank() || MmkvManager.decodeServerConfig(selectedServerId) == null) {
            MmkvManager.selectServer = firstImportedServer
        }
        return true
    }

    /**
     * Starts a trial trace keyed by the new key's id and the current time, with its four progress
     * flags reset to false. It also marks the activation notice pending, clears the
     * activation-pending flag and broadcasts a refresh.
     */
    fun rememberSuccessfulTrialActivation(result: TrialActivationResult) {
        MmkvManager.encodeSettings("pref_pending_trial_trace_key_id", result.key.id)
        MmkvManager.encodeSettings(
            "pref_pending_trial_trace_started_at",
            System.currentTimeMillis()
        )
        MmkvManager.encodeSettings(
            "pref_pending_trial_trace_home_opened",
            false
        )
        MmkvManager.encodeSettings(
            "pref_pending_trial_trace_render_started",
            false
        )
        MmkvManager.encodeSettings(
            "pref_pending_trial_trace_render_completed",
            false
        )
        MmkvManager.encodeSettings(
            "pref_pending_trial_trace_timeout_recorded",
            false
        )
        OnboardingAnalyticsManager.track(
            this,
            "trial_activate_success",
            "login",
            keyId = result.key.id
        )
        MmkvManager.encodeSettings("pref_trial_auto_activation_pending", false)
        MmkvManager.encodeSettings("pref_trial_activated_notice_pending", true)
        notifyBootstrapRefresh()
    }

    /**
     * Runs in its own SupervisorJob scope on Dispatchers.IO, not tied to this activity, so the
     * work continues after openMain finishes the activity.
     */
    private fun schedulePostLoginTasks(
        bootstrap: MobileBootstrap,
        allowTrialActivation: Boolean = true
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runPostLoginTasks(allowTrialActivation, bootstrap)
        }
    }

    /**
     * Sets the pending-refresh mark first, then sends a broadcast restricted by setPackage to this
     * app's package.
     */
    private fun notifyBootstrapRefresh() {
        PushNavigationManager.markBootstrapRefreshPending()
        sendBroadcast(
            Intent("com.vpndone.app.action.push_bootstrap_refresh")
                .setPackage(packageName)
        )
    }

    /**
     * Tries three sources for one client ID. A blank token counts as no success and moves to the
     * next source without updating lastError. onSuccess is inline, so each return exits this
     * function directly.
     */
    private suspend fun requestGoogleIdToken(publicConfig: MobilePublicConfig): String {
        val clientIds = resolveGoogleClientIds(publicConfig)
        if (clientIds.isEmpty()) {
            throw IllegalStateException(getString(R.string.brand_google_sign_in_unavailable))
        }
        val credentialManager = CredentialManager.create(this)
        // Only the first resolved ID is used. Example: config IDs ["a", "b"] make "a" the ID for
        // all three attempts.
        val clientId = clientIds.first()
        var lastError: Throwable? = null

        // Authorized accounts first, then any account, then the legacy Google Sign-In flow.
        runCatching { requestGoogleIdToken(credentialManager, clientId, filterAuthorizedAccounts = true) }
            .onSuccess { idToken -> if (idToken.isNotBlank()) return idToken }
            .onFailure { lastError = it }
        runCatching { requestGoogleIdToken(credentialManager, clientId, filterAuthorizedAccounts = false) }
            .onSuccess { idToken -> if (idToken.isNotBlank()) return idToken }
            .onFailure { lastError = it }
        runCatching { requestLegacyGoogleIdToken(clientId, interactive = true) }
            .onSuccess { idToken -> if (idToken.isNotBlank()) return idToken }
            .onFailure { lastError = it }

        // Rethrows the last recorded failure; the generic failure message is used only when no
        // attempt threw.
        throw lastError ?: IllegalStateException(getString(R.string.brand_google_sign_in_failed))
    }

    /**
     * Exchanges the Google ID token for a backend bootstrap; any failure from either step
     * propagates to the caller.
     */
    suspend fun requestAndLoginWithGoogle(publicConfig: MobilePublicConfig): MobileBootstrap {
        val idToken = requestGoogleIdToken(publicConfig)
        return BackendAuthManager.loginWithGoogle(idToken)
    }

    /**
     * Auto-select is enabled only together with the authorized-accounts filter, so only the first
     * pass may finish without an account picker. A failed or cancelled request throws from
     * getCredential and is caught by the caller's runCatching.
     */
    private suspend fun requestGoogleIdToken(
        credentialManager: CredentialManager,
        clientId: String,
        filterAuthorizedAccounts: Boolean
    ): String {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setFilterByAuthorizedAccounts(filterAuthorizedAccounts)
            .setAutoSelectEnabled(filterAuthorizedAccounts)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        val credential = credentialManager.getCredential(this, request).credential
        // Any credential other than a Google ID token custom credential is treated as a failure.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw IllegalStateException(getString(R.string.brand_google_sign_in_failed))
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    /**
     * Bridges the callback-based legacy client into a suspend call. It tries silent sign-in first;
     * when that fails and interactive is true, the sign-in intent is launched and
     * legacyGoogleLauncher resumes the continuation. When interactive is false, the failure
     * resumes it with the error.
     */
    private suspend fun requestLegacyGoogleIdToken(clientId: String, interactive: Boolean): String =
        suspendCancellableCoroutine { continuation ->
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build()
            val client = GoogleSignIn.getClient(this, options)
            legacyGoogleSignInClient = client
            pendingLegacyGoogleContinuation = continuation
            client.silentSignIn()
                .addOnSuccessListener { account ->
                    val pending = pendingLegacyGoogleContinuation ?: return@addOnSuccessListener
                    pendingLegacyGoogleContinuation = null
                    pending.resume(account.extractIdToken())
                }
                .addOnFailureListener { error ->
                    if (pendingLegacyGoogleContinuation == null) {
                        return@addOnFailureListener
                    }
                    if (interactive) {
                        // Silent sign-in failed; the launcher result resumes the pending continuation.
                        legacyGoogleLauncher.launch(client.signInIntent)
                        return@addOnFailureListener
                    }
                    val pending = pendingLegacyGoogleContinuation ?: return@addOnFailureListener
                    pendingLegacyGoogleContinuation = null
                    pending.resumeWithException(error)
                }
            continuation.invokeOnCancellation {
                // Identity check so cancelling this request cannot clear a continuation stored by
                // a newer request.
                if (pendingLegacyGoogleContinuation === continuation) {
                    pendingLegacyGoogleContinuation = null
                }
            }
        }

    /**
     * A null or blank token becomes an exception carrying the missing-token message.
     */
    private fun GoogleSignInAccount.extractIdToken(): String {
        return idToken?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(getString(R.string.brand_google_sign_in_missing_token))
    }

    /**
     * Order is config list, then the single config ID, then the fallback constant, then the legacy
     * constants; blanks are skipped and repeats keep their first position. Example: list ["b",
     * "a"] with googleClientId "a" gives ["b", "a", fallback, legacy 1, legacy 2].
     */
    private fun resolveGoogleClientIds(publicConfig: MobilePublicConfig): List<String> {
        return buildList {
            publicConfig.googleClientIds.forEach { clientId ->
                if (clientId.isNotBlank() && !contains(clientId)) {
                    add(clientId)
                }
            }
            publicConfig.googleClientId
                ?.takeIf { it.isNotBlank() && !contains(it) }
                ?.let { add(it) }
            if (GOOGLE_FALLBACK_CLIENT_ID.isNotBlank() && !contains(GOOGLE_FALLBACK_CLIENT_ID)) {
                add(GOOGLE_FALLBACK_CLIENT_ID)
            }
            LEGACY_GOOGLE_CLIENT_IDS.forEach { clientId ->
                if (clientId.isNotBlank() && !contains(clientId)) {
                    add(clientId)
                }
            }
        }.distinct()
    }

    /**
     * Built-in config from AppConfig URLs and the constant client IDs; because its ID list is
     * non-empty, shouldShowGoogleLogin returns true for it.
     */
    private fun buildFastPublicConfigFallback(): MobilePublicConfig {
        return MobilePublicConfig(
            AppConfig.MOBILE_API_BASE_URL,
            true,
            true,
            true,
            GOOGLE_FALLBACK_CLIENT_ID,
            listOf(GOOGLE_FALLBACK_CLIENT_ID) + LEGACY_GOOGLE_CLIENT_IDS,
            false,
            null,
            AppConfig.MOBILE_TELEGRAM_AUTH_URL,
            null,
            "vpndone://auth/telegram"
        )
    }

    /**
     * Returns null when a key title contains "[FREE]" in any case, or when the mini app state
     * reports the trial used. A failed state fetch counts as not used, so activation is still
     * attempted. Errors from activateTrial propagate to the caller.
     */
    suspend fun autoActivateTrialIfEligible(bootstrap: MobileBootstrap): TrialActivationResult? {
        val hasFreeKey = bootstrap.keys.any { it.title.contains("[FREE]", ignoreCase = true) }
        if (hasFreeKey) {
            return null
        }
        val trialUsed = runCatching {
            BackendAuthManager.fetchMiniAppState()?.trialUsed == true
        }.getOrDefault(false)
        if (trialUsed) {
            return null
        }
        // The host name comes from the selected key; it is null when no key is selected or the
        // name is blank.
        val hostName = BackendAuthManager.getSelectedKey()?.hostName?.takeIf { it.isNotBlank() }
        return BackendAuthManager.activateTrial(hostName)
    }

    /**
     * The first match wins, so a message with both the fixed word and "timeout" maps to
     * "trial_used"; a null message maps to "unknown".
     */
    fun normalizeTrialError(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("использован", ignoreCase = true) -> "trial_used"
            message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) -> "timeout"
            else -> "unknown"
        }
    }

    /**
     * Records an "auth_failed" event with the error category from normalizeAuthError and the raw
     * message.
     */
    fun trackAuthFailure(error: Throwable) {
        OnboardingAnalyticsManager.track(
            this,
            "auth_failed",
            "login",
            errorCode = normalizeAuthError(error),
            errorMessage = error.message
        )
    }

    /**
     * Substring checks in fixed order, first match wins. Example: "HTTP 503 timed out" gives
     * "timeout" and "network error 503" gives "network_error". "401 Unauthorized" gives
     * "auth_expired", and any message containing "auth" does too.
     */
    private fun normalizeAuthError(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) -> "timeout"
            message.contains("internet", ignoreCase = true) ||
                message.contains("network", ignoreCase = true) -> "network_error"
            message.contains("401") ||
                message.contains("auth", ignoreCase = true) -> "auth_expired"
            message.contains("500") || message.contains("502") ||
                message.contains("503") || message.contains("504") -> "server_error"
            else -> "unknown"
        }
    }

    /**
     * Shows the login form and hides the loading panel with its Retry and support buttons; when
     * not loading, focus moves to the code field.
     */
    fun showAuthState(isLoading: Boolean) {
        binding.loginLoading.isVisible = false
        binding.loginContent.isVisible = true
        binding.tvPrivacy.isVisible = true
        binding.loginBootstrapProgress.isVisible = true
        binding.btnLoadingRetry.isVisible = false
        binding.btnLoadingSupport.isVisible = false
        setFormLoading(isLoading)
        if (!isLoading) {
            binding.etCode.requestFocus()
        }
    }

    /**
     * Auth-progress panel: form inputs are disabled while a sign-in request runs, and the support
     * button stays available.
     */
    private fun showAuthProgressState() {
        binding.loginLoading.isVisible = true
        binding.loginContent.isVisible = false
        binding.tvPrivacy.isVisible = false
        binding.tvLoadingTitle.text = getString(R.string.brand_login_auth_progress_title)
        binding.tvLoadingSubtitle.text = getString(R.string.brand_login_auth_progress_subtitle)
        binding.loginBootstrapProgress.isVisible = true
        binding.btnLoadingRetry.isVisible = false
        binding.btnLoadingSupport.isVisible = true
        setFormLoading(isLoading = true)
    }

    /**
     * Same panel with preparation texts; unlike the progress view it leaves the hidden form inputs
     * enabled.
     */
    private fun showBootstrapState() {
        binding.loginLoading.isVisible = true
        binding.loginContent.isVisible = false
        binding.tvPrivacy.isVisible = false
        binding.tvLoadingTitle.text = getString(R.string.brand_login_prepare_title)
        binding.tvLoadingSubtitle.text = getString(R.string.brand_login_prepare_subtitle)
        binding.loginBootstrapProgress.isVisible = true
        binding.btnLoadingRetry.isVisible = false
        binding.btnLoadingSupport.isVisible = true
        setFormLoading(isLoading = false)
    }

    /**
     * The only view that hides the progress indicator and shows Retry.
     */
    private fun showAccessPrepareError() {
        binding.loginLoading.isVisible = true
        binding.loginContent.isVisible = false
        binding.tvPrivacy.isVisible = false
        binding.tvLoadingTitle.text = getString(R.string.brand_login_prepare_failed_title)
        binding.tvLoadingSubtitle.text = getString(R.string.brand_login_prepare_failed_subtitle)
        binding.loginBootstrapProgress.isVisible = false
        binding.btnLoadingRetry.isVisible = true
        binding.btnLoadingSupport.isVisible = true
        setFormLoading(isLoading = false)
    }

    /**
     * Signed-in users go to SupportActivity; others get the issues URL in an external viewer, with
     * a toast when no activity can open it.
     */
    private fun openLoadingSupport() {
        val isLoggedIn = MmkvManager.decodeSettingsBool("pref_session_logged_in", false)
        if (isLoggedIn) {
            startActivity(Intent(this, SupportActivity::class.java))
            return
        }
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_ISSUES_URL)))
        }.onFailure {
            toast(R.string.brand_support_load_failed)
        }
    }

    /**
     * Disables inputs and dims the three buttons to 0.72 alpha while loading; the code field is
     * disabled but not dimmed.
     */
    private fun setFormLoading(isLoading: Boolean) {
        binding.btnLogin.isEnabled = !isLoading
        binding.btnGoogleLogin.isEnabled = !isLoading
        binding.btnTelegramLogin.isEnabled = !isLoading
        binding.etCode.isEnabled = !isLoading
        val alpha = if (isLoading) 0.72f else 1f
        binding.btnLogin.alpha = alpha
        binding.btnGoogleLogin.alpha = alpha
        binding.btnTelegramLogin.alpha = alpha
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the task with MainActivity, and finishAffinity also ends
     * any activities below this one.
     */
    private fun openMain(warmStartSession: Boolean = false) {
        OnboardingAnalyticsManager.track(this, "post_auth_navigation_started", "login")
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("extra_warm_start_session", warmStartSession)
            putExtra("extra_post_auth_flow", true)
            // Extras of the current intent are copied after the two flags, so an incoming extra
            // with the same key overrides them.
            this@LoginActivity.intent?.extras?.let { putExtras(it) }
        }
        startActivity(intent)
        finishAffinity()
    }

    /**
     * Stores push navigation only when the deeplink target or event type is non-blank. The ticket
     * id may be any type: "42" becomes 42 and "abc" becomes null.
     */
    private fun rememberNotificationIntent(sourceIntent: Intent?) {
        val deeplinkTarget = sourceIntent?.getStringExtra("deeplink_target")
            ?: sourceIntent?.extras?.getString("deeplink_target")
        val eventType = sourceIntent?.getStringExtra("event_type")
            ?: sourceIntent?.extras?.getString("event_type")
        if (!deeplinkTarget.isNullOrBlank() || !eventType.isNullOrBlank()) {
            PushNavigationManager.rememberPendingNavigation(
                deeplinkTarget,
                eventType,
                sourceIntent?.extras?.get("ticket_id")?.toString()?.toIntOrNull()
            )
        }
    }

    private fun isTelegramCallback(uri: Uri?): Boolean {
        return uri != null &&
            uri.scheme == "vpndone" &&
            uri.host == "auth" &&
            uri.pathSegments.firstOrNull() == "telegram"
    }

    /**
     * Polling and Google client-ID constants shared by the access preparation and sign-in code
     * above.
     */
    companion object {
        /**
         * Attempts in ensureProvisionedAccessImportedOrThrow.
         */
        private const val ACCESS_PREPARE_RETRY_COUNT = 5
        /**
         * Base delay; attempt n waits this times n + 1.
         */
        private const val ACCESS_PREPARE_RETRY_DELAY_MS = 1_500L
        /**
         * Attempts in recoverAccessAfterTrialUncertainty.
         */
        private const val ACCESS_PROVISION_RECOVERY_RETRY_COUNT = 4
        /**
         * Placed after the config IDs by resolveGoogleClientIds and first in the fallback config's
         * ID list.
         */
        private const val GOOGLE_FALLBACK_CLIENT_ID =
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

        /**
         * Always last in the resolved client-ID order.
         */
        private val LEGACY_GOOGLE_CLIENT_IDS = listOf(
            "YOUR_LEGACY_GOOGLE_CLIENT_ID_1.apps.googleusercontent.com",
            "YOUR_LEGACY_GOOGLE_CLIENT_ID_2.apps.googleusercontent.com"
        )
    }
}
