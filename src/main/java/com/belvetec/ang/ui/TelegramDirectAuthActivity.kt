/*
 * Shows Telegram's login widget in a WebView and returns the signed-in user's data to the caller
 * as an activity result. A caller starts it through newIntent with a bot username, and onCreate
 * checks that name, sets up the WebView, then loads generated HTML. When the widget signs the user
 * in, the page's script calls the JavaScript bridge. The bridge moves to the UI thread, sets
 * RESULT_OK with the JSON payload (or RESULT_CANCELED if it is blank) and finishes. The bridge,
 * the page callbacks and teardown share the webViewDestroyed flag, so none of them touches the
 * WebView after safeDestroyWebView has run.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityInternalWebBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.Utils

class TelegramDirectAuthActivity : BaseActivity() {
    /**
     * Inflated on first use in onCreate, and the same instance is used by every later reference,
     * including teardown.
     */
    private val binding by lazy { ActivityInternalWebBinding.inflate(layoutInflater) }

    // Receives the Telegram login payload posted by the widget page.
    private inner class TelegramAuthBridge {
        /**
         * This annotation is what lets page script call the method, and the WebView calls it on a
         * background thread, not the main thread.
         */
        @JavascriptInterface
        fun onTelegramAuth(payloadJson: String?) {
            // Setting the result and finishing are moved to the main thread, and the guard drops a
            // callback that arrives after teardown or while the activity is closing.
            runOnUiThread {
                if (webViewDestroyed || isFinishing || isDestroyed) return@runOnUiThread
                // A null or whitespace-only payload trims to empty and counts as a cancel, so "  "
                // gives RESULT_CANCELED. Any other text is passed on as is, without parsing.
                val normalizedPayload = payloadJson.orEmpty().trim()
                if (normalizedPayload.isBlank()) {
                    setResult(RESULT_CANCELED)
                } else {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_TELEGRAM_PAYLOAD, normalizedPayload))
                }
                finish()
            }
        }
    }

    /**
     * Set only by safeDestroyWebView and never reset, so it marks the WebView as unusable for the
     * rest of the activity's life.
     */
    private var webViewDestroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(
            childView = binding.root,
            showHomeAsUp = true,
            title = getString(R.string.brand_telegram_button),
        )

        // A missing extra becomes empty, so an absent or blank username ends the screen with a
        // failure toast before the WebView is set up or loaded.
        val botUsername = intent.getStringExtra(EXTRA_BOT_USERNAME).orEmpty().trim()
        if (botUsername.isBlank()) {
            toast(R.string.toast_failure)
            finish()
            return
        }

        // Setup has to come before loading, so the bridge and the URL filtering are in place when
        // the widget page runs.
        configureWebView()
        safeLoadTelegramWidget(botUsername)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView() {
        // The widget script and its data-onauth callback only work with JavaScript on.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.loadsImagesAutomatically = true
        // A suffix is added to the default user agent rather than replacing it.
        binding.webView.settings.userAgentString = binding.webView.settings.userAgentString + " VPNDoneApp/1.0"
        // The name given here must match the window property that the generated page checks before
        // calling onTelegramAuth.
        binding.webView.addJavascriptInterface(TelegramAuthBridge(), JS_BRIDGE_NAME)
        binding.webView.webChromeClient = object : WebChromeClient() {}
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (webViewDestroyed) return
                // The progress bar shows at each page start and hides on finish, and neither
                // handler runs once the WebView is destroyed.
                binding.progress.isVisible = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (webViewDestroyed || isFinishing || isDestroyed) return
                binding.progress.isVisible = false
            }

            // Returning true tells the WebView that the app handled the lost renderer, so the app
            // process is not killed. The dead WebView is then torn down and the screen closes with
            // a failure toast.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                safeDestroyWebView()
                toast(R.string.toast_failure)
                finish()
                return true
            }

            // Telegram deep links and other sites are handed over to an external app instead of
            // the WebView, so no page but the widget's can reach the auth bridge.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val host = request.url.host.orEmpty()
                val otherSite = request.url.scheme in setOf("http", "https") && host != "telegram.org" &&
                    !host.endsWith(".telegram.org") && host != Uri.parse(AppConfig.MOBILE_API_BASE_URL).host
                // The widget's own pages, on Telegram's and the app's hosts, stay inside the WebView.
                if (!url.startsWith("tg://") && !url.startsWith("intent://") && !otherSite) {
                    return false
                }
                // The link goes to Utils.openUri, and true is returned even if opening fails, so
                // the WebView never loads such a link itself.
                if (!Utils.openUri(this@TelegramDirectAuthActivity, url)) toast(R.string.err_open_page_failed)
                return true
            }
        }
    }

    private fun safeLoadTelegramWidget(botUsername: String) {
        if (webViewDestroyed || isFinishing || isDestroyed) return
        runCatching {
            // With the API base URL as its base, the inline page runs with that origin instead of
            // a data URL, and that host is also on the allowed list in shouldOverrideUrlLoading.
            binding.webView.loadDataWithBaseURL(
                AppConfig.MOBILE_API_BASE_URL,
                buildHtml(botUsername),
                "text/html",
                Charsets.UTF_8.name(),
                null
            )
        }.onFailure {
            // If loading throws, the screen closes with a failure toast instead of staying on an
            // empty WebView.
            toast(R.string.toast_failure)
            finish()
        }
    }

    /**
     * Kotlin templates fill in the bot username and the bridge name. data-onauth tells the widget
     * to call the page's onTelegramAuth with the user object, which is turned into a JSON string
     * before it crosses the bridge.
     */
    private fun buildHtml(botUsername: String): String {
        return """
            <!doctype html>
            <html lang="ru">
            <head>
                <meta charset="utf-8" />
                <meta name="viewport" content="width=device-width, initial-scale=1" />
                <style>
                    :root {
                        color-scheme: light;
                        --bg: #f5f7fb;
                        --card: #ffffff;
                        --text: #18212f;
                        --muted: #6f7c91;
                        --border: rgba(24, 33, 47, 0.08);
                    }
                    * { box-sizing: border-box; }
                    body {
                        margin: 0;
                        min-height: 100vh;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        padding: 24px;
                        background: linear-gradient(180deg, #f8fbff 0%, var(--bg) 100%);
                        font-family: sans-serif;
                        color: var(--text);
                    }
                    .card {
                        width: min(100%, 420px);
                        background: var(--card);
                        border: 1px solid var(--border);
                        border-radius: 24px;
                        padding: 28px 24px;
                        box-shadow: 0 18px 48px rgba(20, 35, 66, 0.08);
                        text-align: center;
                    }
                    h1 {
                        margin: 0 0 10px;
                        font-size: 24px;
                        line-height: 1.2;
                        font-weight: 700;
                    }
                    p {
                        margin: 0 0 22px;
                        font-size: 15px;
                        line-height: 1.5;
                        color: var(--muted);
                    }
                    .widget {
                        display: flex;
                        justify-content: center;
                        min-height: 52px;
                    }
                </style>
                <script>
                    function onTelegramAuth(user) {
                        if (!user || !window.$JS_BRIDGE_NAME) {
                            return;
                        }
                        window.$JS_BRIDGE_NAME.onTelegramAuth(JSON.stringify(user));
                    }
                </script>
            </head>
            <body>
                <div class="card">
                    <h1>Telegram</h1>
                    <p>Подтвердите вход через Telegram. После подтверждения приложение выполнит вход автоматически.</p>
                    <div class="widget">
                        <script async src="https://telegram.org/js/telegram-widget.js?22"
                            data-telegram-login="$botUsername"
                            data-size="large"
                            data-radius="14"
                            data-userpic="false"
                            data-request-access="write"
                            data-onauth="onTelegramAuth(user)"></script>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    override fun onDestroy() {
        // If the renderer-gone path has already torn the WebView down, the flag makes this call do
        // nothing.
        safeDestroyWebView()
        super.onDestroy()
    }

    private fun safeDestroyWebView() {
        if (webViewDestroyed) return
        // The flag is set before any teardown step, so a second call returns at once and late
        // callbacks from the blank-page load are ignored.
        webViewDestroyed = true
        // runCatching catches an exception from any step, but a failing step skips all the steps
        // after it.
        binding.webView.runCatching {
            removeJavascriptInterface(JS_BRIDGE_NAME)
            stopLoading()
            webChromeClient = null
            // A plain client replaces the custom one, so the about:blank load below does not reach
            // this activity's URL filter or progress handlers.
            webViewClient = WebViewClient()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
    }

    companion object {
        private const val EXTRA_BOT_USERNAME = "extra_bot_username"
        /**
         * Public so that the caller can read the payload from the result Intent; the other two
         * keys are private.
         */
        const val EXTRA_TELEGRAM_PAYLOAD = "extra_telegram_payload"
        private const val JS_BRIDGE_NAME = "VPNDoneTelegramAuth"

        /**
         * The only way to supply the bot username, since its extra key is private.
         */
        fun newIntent(context: Context, botUsername: String): Intent {
            return Intent(context, TelegramDirectAuthActivity::class.java).apply {
                putExtra(EXTRA_BOT_USERNAME, botUsername)
            }
        }
    }
}
