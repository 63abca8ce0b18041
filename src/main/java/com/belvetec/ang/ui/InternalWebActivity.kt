/*
 * Hosts a WebView screen that either loads a URL, POSTs a form body, or first creates a backend
 * web session and loads its redirect, depending on which intent extras the companion factories
 * set. onCreate reads the extras, configures the WebView client, runs startFlow once, and in
 * payment mode also starts a coroutine that listens to server events. Payment success is detected
 * from three sources (navigated URLs, finished-page text, and server events), and all of them
 * funnel into completePaymentFlow, which sets an OK result and finishes. The webViewDestroyed flag
 * is shared by every callback so that late WebView or coroutine callbacks do nothing after
 * teardown.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivityInternalWebBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.util.Utils
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Callers read the outcome from the activity result: EXTRA_CALLBACK_URL is set on callback-prefix
 * matches and on payment success, and EXTRA_PAYMENT_SUCCESS only on payment success.
 */
class InternalWebActivity : BaseActivity() {
    private val binding by lazy { ActivityInternalWebBinding.inflate(layoutInflater) }

    private var targetUrl: String? = null
    private var postUrl: String? = null
    private var postBody: String? = null
    private var nextPath: String? = null
    /**
     * Trimmed, and null when the extra is missing or blank, so shouldOverrideUrlLoading can skip
     * the prefix check with a null test.
     */
    private var finishOnCallbackPrefix: String? = null
    /**
     * Turns on payment mode: the success checks, the server-event watcher and analytics all return
     * early when this is false.
     */
    private var closeOnPaymentSuccess: Boolean = false
    private var paymentFlowCompleted: Boolean = false
    /**
     * Baseline for the watcher's recency window; it is set before the watcher launches so every
     * event is compared against the moment the screen opened.
     */
    private var paymentWatcherStartedAtMillis: Long = 0L
    private var paymentEventJob: Job? = null
    private var actionExecuted: Boolean = false
    /**
     * Set once by safeDestroyWebView; WebView callbacks and load helpers check it because they can
     * still fire after the view is torn down.
     */
    private var webViewDestroyed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, intent.getStringExtra(EXTRA_TITLE).orEmpty())

        targetUrl = intent.getStringExtra(EXTRA_TARGET_URL)
        postUrl = intent.getStringExtra(EXTRA_POST_URL)
        postBody = intent.getStringExtra(EXTRA_POST_BODY)
        nextPath = intent.getStringExtra(EXTRA_NEXT_PATH)
        finishOnCallbackPrefix = intent.getStringExtra(EXTRA_FINISH_ON_CALLBACK_PREFIX)?.trim()
            ?.takeIf { it.isNotBlank() }
        closeOnPaymentSuccess = intent.getBooleanExtra(EXTRA_CLOSE_ON_PAYMENT_SUCCESS, false)
        // Must be assigned before startPaymentEventWatcherIfNeeded, which compares event
        // timestamps against it.
        paymentWatcherStartedAtMillis = System.currentTimeMillis()

        configureWebView()
        startFlow()
        startPaymentEventWatcherIfNeeded()
        if (closeOnPaymentSuccess) {
            trackPaymentWebEvent(
                eventType = "payment_webview_opened",
                url = targetUrl
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Session cookies written in startFlow and set by the payment pages need cookie
        // acceptance, including third-party cookies for this WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.loadsImagesAutomatically = true
        binding.webView.settings.userAgentString = binding.webView.settings.userAgentString + " VPNDoneApp/1.0"
        binding.webView.webChromeClient = object : WebChromeClient() {}
        binding.webView.webViewClient = object : WebViewClient() {
            // Shows the spinner for every navigation; onPageFinished hides it again.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (webViewDestroyed) {
                    return
                }
                binding.progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (webViewDestroyed || isFinishing || isDestroyed) {
                    return
                }
                binding.progress.visibility = View.GONE
                // The finished URL is checked first, so a success URL closes the screen without
                // reading the page text.
                if (handlePaymentSuccess(url)) {
                    return
                }

                // The page text may also announce a successful payment
                runCatching {
                    // evaluateJavascript delivers a JSON-encoded string, so the surrounding quotes
                    // are stripped before matching. The callback arrives asynchronously, so the
                    // activity state is checked again inside it.
                    view.evaluateJavascript("(document.body && document.body.innerText) || ''") { responseText ->
                        if (webViewDestroyed || isFinishing || isDestroyed) {
                            return@evaluateJavascript
                        }
                        val normalized = (responseText ?: "")
                            .trim('"')
                            .replace("<", "<")
                            .replace("\n", " ")
                        if (!handlePaymentSuccess(normalized)) {
                            maybeContinueFlow(url)
                        }
                    }
                }.onFailure {
                    if (!webViewDestroyed && !isFinishing && !isDestroyed) {
                        maybeContinueFlow(url)
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures in payment mode are reported; subresource errors are
                // ignored. For example, an error code of -2 is sent as "webview_-2".
                if (!request.isForMainFrame || !closeOnPaymentSuccess) {
                    return
                }
                trackPaymentWebEvent(
                    eventType = "payment_webview_load_failed",
                    url = request.url?.toString(),
                    errorCode = "webview_${error.errorCode}",
                    errorMessage = error.description?.toString()
                )
            }

            // Returning true tells WebView that the app handled the renderer loss. This WebView
            // can no longer be used, so it is destroyed and the screen closes with a failure
            // toast.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                val code = if (detail.didCrash()) "renderer_crash" else "renderer_gone"
                trackPaymentWebEvent(
                    eventType = "payment_webview_render_gone",
                    url = view.url,
                    errorCode = code,
                    errorMessage = "priority=${detail.rendererPriorityAtExit()}"
                )
                safeDestroyWebView()
                toast(R.string.toast_failure)
                finish()
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The checks run in order: payment success, then the callback prefix, then
                // external schemes. Returning true stops the WebView from loading the URL itself,
                // and false lets it navigate normally.
                val url = request.url.toString()
                if (handlePaymentSuccess(url)) {
                    return true
                }
                // The prefix match ignores case. The full callback URL goes back to the caller,
                // which reads it as EXTRA_CALLBACK_URL.
                if (finishOnCallbackPrefix != null && url.startsWith(finishOnCallbackPrefix!!, ignoreCase = true)) {
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CALLBACK_URL, url))
                    finish()
                    return true
                }
                // These schemes cannot load in a WebView, so they are handed to Utils.openUri, and
                // a toast is shown if nothing opens them.
                if (url.startsWith("tg://") || url.startsWith("intent://")) {
                    if (!Utils.openUri(this@InternalWebActivity, url)) toast(R.string.err_open_page_failed)
                    return true
                }
                return false
            }
        }
    }

    private fun startFlow() {
        // Each branch below runs the screen's one load or POST, so a finished page must not run it
        // again (maybeContinueFlow).
        actionExecuted = true
        // Branch precedence: a non-blank nextPath wins, then a direct URL when no POST fields are
        // present, then a POST when both URL and body are set, and otherwise targetUrl or the
        // profile page. For example, a postUrl with a blank body and no targetUrl falls through to
        // MOBILE_SITE_PROFILE_URL.
        val desiredNextPath = nextPath
        if (!desiredNextPath.isNullOrBlank()) {
            // The session request suspends inside lifecycleScope, so the cookie and the load only
            // happen if the activity is still alive when it returns.
            lifecycleScope.launch {
                runCatching { BackendAuthManager.createWebSession(desiredNextPath) }
                    .onSuccess { bridge ->
                        val cookieValue = "${bridge.cookieName}=${bridge.sessionId}; Path=/; HttpOnly"
                        CookieManager.getInstance().setCookie(AppConfig.MOBILE_API_BASE_URL, cookieValue)
                        CookieManager.getInstance().flush()
                        safeLoadUrl(bridge.redirectUrl)
                    }
                    .onFailure {
                        // Without a session the authenticated page cannot open, so the screen
                        // reports the error and closes.
                        toastResolvedError(it, R.string.err_open_page_failed)
                        finish()
                    }
            }
            return
        }

        val directUrl = targetUrl
        if (!directUrl.isNullOrBlank() && postUrl.isNullOrBlank() && postBody.isNullOrBlank()) {
            safeLoadUrl(directUrl)
            return
        }

        if (!postUrl.isNullOrBlank() && !postBody.isNullOrBlank()) {
            safePostUrl(postUrl!!, postBody!!.toByteArray(Charsets.UTF_8))
            return
        }

        safeLoadUrl(targetUrl ?: AppConfig.MOBILE_SITE_PROFILE_URL)
    }

    /**
     * Runs the pending POST (preferred) or targetUrl load at most once, and only when
     * actionExecuted is still false and the finished page's path differs from the login page's
     * path.
     */
    private fun maybeContinueFlow(currentUrl: String) {
        if (actionExecuted) {
            return
        }
        if (webViewDestroyed || isFinishing || isDestroyed) {
            return
        }
        val currentPath = Uri.parse(currentUrl).path
        // Only paths are compared, so a login URL with any host or query still counts as the login
        // page.
        if (currentPath == Uri.parse(AppConfig.MOBILE_LOGIN_URL).path) {
            return
        }

        // Set before loading so the onPageFinished of the page this starts cannot trigger it
        // again.
        actionExecuted = true
        if (!postUrl.isNullOrBlank() && !postBody.isNullOrBlank()) {
            safePostUrl(postUrl!!, postBody!!.toByteArray(Charsets.UTF_8))
        } else if (!targetUrl.isNullOrBlank()) {
            safeLoadUrl(targetUrl!!)
        }
    }

    /**
     * Lowercases the input and looks for any of the listed markers, which makes the check
     * case-insensitive. Both URLs and page text pass through here, so a page whose body contains
     * "succeeded" anywhere also counts. For example, ".../pay?Status=Success" becomes
     * "status=success" and completes the flow.
     */
    private fun handlePaymentSuccess(source: String): Boolean {
        if (!closeOnPaymentSuccess) {
            return false
        }
        val normalized = source.lowercase()
        val isSuccess = normalized.contains("payment_success") ||
            normalized.contains("payment-success") ||
            normalized.contains("/payments/success") ||
            normalized.contains("/payment/success") ||
            normalized.contains("/subscribe/success") ||
            normalized.contains("status=success") ||
            normalized.contains("status=succeeded") ||
            normalized.contains("success=true") ||
            normalized.contains("success=1") ||
            normalized.contains("paid=1") ||
            normalized.contains("payment_status=success") ||
            normalized.contains("оплата прошла успешно") ||
            normalized.contains("оплата успеш") ||
            normalized.contains("платеж успеш") ||
            normalized.contains("succeeded")
        if (!isSuccess) {
            return false
        }
        completePaymentFlow(source)
        return true
    }

    /**
     * Cancels any previous job so only one watcher runs. The loop reconnects 2 seconds after the
     * stream returns or throws, until the job is cancelled.
     */
    private fun startPaymentEventWatcherIfNeeded() {
        if (!closeOnPaymentSuccess) {
            return
        }
        paymentEventJob?.cancel()
        paymentEventJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching {
                    BackendAuthManager.streamServerEvents { eventType, payload ->
                        val isPaymentEvent = eventType == "subscription_renewed" ||
                            eventType == "payment_success" ||
                            eventType == "new_key_created" ||
                            eventType == "system_subscription_extended"
                        if (isPaymentEvent) {
                            // Example: if the screen opened at 100000 ms, an event stamped 96000
                            // passes and one stamped 94000 is ignored. Events without a timestamp
                            // count only once 4 seconds have passed since opening.
                            val eventTsMillis = extractEventTimestampMillis(payload)
                            // Ignore events that predate this screen
                            val isRecentEnough = if (eventTsMillis != null) {
                                eventTsMillis >= paymentWatcherStartedAtMillis - 5_000L
                            } else {
                                System.currentTimeMillis() - paymentWatcherStartedAtMillis >= 4_000L
                            }
                            if (isRecentEnough) {
                                // completePaymentFlow touches the activity, so it is switched from
                                // the IO dispatcher to the main thread.
                                withContext(Dispatchers.Main) {
                                    completePaymentFlow(source = eventType)
                                }
                            }
                        }
                        true
                    }
                }
                delay(2_000L)
            }
        }
    }

    /**
     * Accepts "ts" either as an all-digit string, used as milliseconds without conversion, or as
     * an ISO-8601 instant. Blank input, invalid JSON, a missing "ts", digits that overflow Long,
     * or an unparsable instant all give null.
     */
    private fun extractEventTimestampMillis(payload: String?): Long? {
        val rawPayload = payload?.trim().orEmpty()
        if (rawPayload.isBlank()) {
            return null
        }
        return runCatching {
            val json = JSONObject(rawPayload)
            val ts = json.optString("ts").trim()
            if (ts.isBlank()) {
                null
            } else if (ts.all { it.isDigit() }) {
                ts.toLongOrNull()
            } else {
                Instant.parse(ts).toEpochMilli()
            }
        }.getOrNull()
    }

    /**
     * Idempotent through paymentFlowCompleted, since the URL, page-text and server-event paths can
     * all report success for the same payment.
     */
    private fun completePaymentFlow(source: String) {
        if (paymentFlowCompleted || isFinishing || isDestroyed) {
            return
        }
        paymentFlowCompleted = true
        trackPaymentWebEvent(
            eventType = "payment_webview_success",
            url = source
        )
        // Stops the watcher so no further events arrive while the activity finishes.
        paymentEventJob?.cancel()
        // These two persisted flags outlive this screen, so other parts of the app can act on the
        // payment after it closes.
        MmkvManager.encodeSettings("pref_payment_success_notice_pending", true)
        MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", true)
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_PAYMENT_SUCCESS, true)
                .putExtra(EXTRA_CALLBACK_URL, source)
        )
        finish()
    }

    /**
     * Does nothing once the view is destroyed or the activity is finishing. A thrown load error is
     * swallowed and is only reported to analytics in payment mode.
     */
    private fun safeLoadUrl(url: String) {
        if (webViewDestroyed || isFinishing || isDestroyed) {
            return
        }
        runCatching { binding.webView.loadUrl(url) }
            .onFailure { throwable ->
                if (closeOnPaymentSuccess) {
                    trackPaymentWebEvent(
                        eventType = "payment_webview_load_failed",
                        url = url,
                        errorCode = "load_url_failed",
                        errorMessage = throwable.message
                    )
                }
            }
    }

    /**
     * Same guard and failure handling as safeLoadUrl, but sends body as a POST.
     */
    private fun safePostUrl(url: String, body: ByteArray) {
        if (webViewDestroyed || isFinishing || isDestroyed) {
            return
        }
        runCatching { binding.webView.postUrl(url, body) }
            .onFailure { throwable ->
                if (closeOnPaymentSuccess) {
                    trackPaymentWebEvent(
                        eventType = "payment_webview_load_failed",
                        url = url,
                        errorCode = "post_url_failed",
                        errorMessage = throwable.message
                    )
                }
            }
    }

    /**
     * A no-op outside payment mode. Only the host and the first 120 characters of the path are
     * sent, never the query, and a URL that fails to parse contributes empty strings.
     */
    private fun trackPaymentWebEvent(
        eventType: String,
        url: String?,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        if (!closeOnPaymentSuccess) {
            return
        }
        OnboardingAnalyticsManager.track(
            context = this,
            eventType = eventType,
            sourceScreen = "payment_webview",
            errorCode = errorCode,
            errorMessage = errorMessage,
            attrs = JSONObject().apply {
                put(
                    "host",
                    runCatching { Uri.parse(url.orEmpty()).host.orEmpty() }.getOrDefault("")
                )
                put(
                    "path",
                    runCatching { Uri.parse(url.orEmpty()).path.orEmpty().take(120) }.getOrDefault("")
                )
            }
        )
    }

    /**
     * The flag is set first so callbacks triggered during teardown return early. Swapping in a
     * plain WebViewClient detaches the overrides above before the blank load, and the whole
     * sequence runs inside runCatching so a failing step cannot crash onDestroy.
     */
    private fun safeDestroyWebView() {
        if (webViewDestroyed) {
            return
        }
        webViewDestroyed = true
        runCatching {
            binding.webView.stopLoading()
            binding.webView.webChromeClient = null
            binding.webView.webViewClient = WebViewClient()
            binding.webView.loadUrl("about:blank")
            binding.webView.clearHistory()
            binding.webView.removeAllViews()
            binding.webView.destroy()
        }
    }

    override fun onDestroy() {
        // The watcher is cancelled before the view is destroyed so no event completes the flow
        // against a torn-down screen.
        paymentEventJob?.cancel()
        safeDestroyWebView()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TARGET_URL = "extra_target_url"
        private const val EXTRA_POST_URL = "extra_post_url"
        private const val EXTRA_POST_BODY = "extra_post_body"
        private const val EXTRA_NEXT_PATH = "extra_next_path"
        private const val EXTRA_FINISH_ON_CALLBACK_PREFIX = "extra_finish_on_callback_prefix"
        private const val EXTRA_CLOSE_ON_PAYMENT_SUCCESS = "extra_close_on_payment_success"
        /**
         * Public because callers read these keys from the result intent, while the input keys stay
         * private to the factories below.
         */
        const val EXTRA_PAYMENT_SUCCESS = "extra_payment_success"
        const val EXTRA_CALLBACK_URL = "extra_callback_url"

        /**
         * Loads url directly, which is the second branch of startFlow.
         */
        fun newUrlIntent(context: Context, title: String, url: String): Intent {
            return Intent(context, InternalWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TARGET_URL, url)
            }
        }

        /**
         * Same direct load, plus payment mode, which enables success detection, the server-event
         * watcher and analytics.
         */
        fun newPaymentIntent(context: Context, title: String, url: String): Intent {
            return Intent(context, InternalWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TARGET_URL, url)
                putExtra(EXTRA_CLOSE_ON_PAYMENT_SUCCESS, true)
            }
        }

        /**
         * Sets both POST extras and no target URL, so startFlow takes the POST branch.
         */
        fun newPostIntent(context: Context, title: String, url: String, body: String): Intent {
            return Intent(context, InternalWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_POST_URL, url)
                putExtra(EXTRA_POST_BODY, body)
            }
        }

        /**
         * Routes through startFlow's session branch, which creates a backend web session for
         * nextPath before loading.
         */
        fun newAuthenticatedPathIntent(context: Context, title: String, nextPath: String): Intent {
            return Intent(context, InternalWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_NEXT_PATH, nextPath)
            }
        }

        /**
         * Loads url and finishes with RESULT_OK once a navigation starts with callbackPrefix,
         * returning that URL in EXTRA_CALLBACK_URL.
         */
        fun newTelegramAuthIntent(
            context: Context,
            title: String,
            url: String,
            callbackPrefix: String
        ): Intent {
            return Intent(context, InternalWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TARGET_URL, url)
                putExtra(EXTRA_FINISH_ON_CALLBACK_PREFIX, callbackPrefix)
            }
        }

        private fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")
    }
}
