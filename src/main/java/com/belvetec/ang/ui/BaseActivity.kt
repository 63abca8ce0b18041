/*
 * Shared base for the app's activities: it installs a toolbar-wrapped layout, a delayed and
 * nestable loading bar, and error and session-expiry handling. It also adds an Android TV mode
 * with focus setup and row-based D-pad movement. Every setContentView path turns off view
 * clipping. The setContentViewWithToolbar variants also narrow the content on TV and hook up focus
 * handling. Loading is reference-counted: each showLoading must be matched by a hideLoading, and
 * onStop clears the count. A persisted flag set before sending the user to an external browser
 * makes the next onResume refresh the auth bootstrap, after which subclasses are told through
 * onAuthBootstrapRefreshed.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileApiException
import com.belvetec.ang.auth.MobilePaymentLink
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.helper.CustomDividerItemDecoration
import com.belvetec.ang.util.MyContextWrapper
import com.belvetec.ang.util.TvFocus
import com.belvetec.ang.util.TvUtils
import com.belvetec.ang.util.Utils
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

abstract class BaseActivity : AppCompatActivity() {
    private companion object {
        /**
         * Delay before the bar appears, so work that finishes within it never shows the bar; the
         * content cap on TV is in dp and converted with screen density.
         */
        const val LOADING_SHOW_DELAY_MS = 260L
        const val TV_CONTENT_MAX_WIDTH_DP = 760
    }

    private var progressBar: LinearProgressIndicator? = null
    /**
     * Nesting counter for showLoading and hideLoading; the bar is hidden only when it drops back
     * to 0.
     */
    private var loadingDepth = 0
    /**
     * True only once the delayed runnable has actually shown the bar, not merely while
     * loadingDepth is above 0.
     */
    private var loadingVisible = false
    /**
     * Set only by enableTelevisionNavigation; it gates the custom up/down handling in
     * dispatchKeyEvent.
     */
    private var tvRowNavigation = false
    /**
     * Prevents a second bootstrap refresh from starting when onResume fires again before the first
     * one finishes.
     */
    private var browserRefreshInFlight = false
    /**
     * Checks the depth again when it runs, so a request that was fully hidden in the meantime
     * never flashes the bar.
     */
    private val loadingShowRunnable = Runnable {
        if (loadingDepth > 0) {
            progressBar?.visibility = View.VISIBLE
            loadingVisible = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set status bar icons dark when not in dark mode
        if (!Utils.getDarkModeStatus(this)) {
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        }
    }

    /**
     * Each overload runs the clipping pass after the platform installs the view. The resource-id
     * form finds its root as the first child of android.R.id.content.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        installBaseDecorEnhancements()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        installBaseDecorEnhancements(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        installBaseDecorEnhancements(view)
    }

    override fun onStop() {
        // Runs before super so any pending show runnable is cancelled. Dropping the count to 0
        // means a later hideLoading from unfinished work stays clamped at 0 instead of going
        // negative.
        resetLoadingState()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Attach base context with custom locale
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) return
        val locale = SettingsManager.getLocale()
        val wrappedContext = MyContextWrapper.wrap(newBase, locale)
        super.attachBaseContext(wrappedContext)
    }

    /**
     * Add custom divider to RecyclerView
     */
    protected fun addCustomDividerToRecyclerView(
        recyclerView: RecyclerView,
        context: Context?,
        drawableResId: Int,
        orientation: Int = DividerItemDecoration.VERTICAL
    ) {
        // The context must be non-null because of the !! operator, and the resource must resolve,
        // or this throws before any decoration is added.
        val drawable = ContextCompat.getDrawable(context!!, drawableResId)
            ?: throw IllegalArgumentException("Drawable resource not found")

        val dividerItemDecoration = CustomDividerItemDecoration(drawable, orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Setup toolbar
     */
    protected fun setupToolbar(toolbar: Toolbar?, showHomeAsUp: Boolean = true, title: CharSequence? = null) {
        // Falls back to the layout's R.id.toolbar when no toolbar is passed. If neither exists,
        // the action bar is left as is, but progressBar is still looked up.
        val toolbarToUse = toolbar ?: findViewById<Toolbar>(R.id.toolbar)

        toolbarToUse?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
            title?.let { title -> setTitle(title) }
        }

        // Find progress bar if exists
        progressBar = findViewById(R.id.progress_bar)
    }

    /**
     * Set content view with toolbar
     */
    protected fun setContentViewWithToolbar(layoutResId: Int, showHomeAsUp: Boolean = true, title: CharSequence? = null) {
        // Inflated with a null parent so the base layout becomes the root passed straight to
        // super.setContentView. This bypasses this class's override, which is why clipping is
        // disabled explicitly here.
        val baseView = LayoutInflater.from(this).inflate(R.layout.activity_base, null)
        val contentContainer = baseView.findViewById<FrameLayout>(R.id.content_container)

        // Inflate the specific layout into the container
        val inflater = LayoutInflater.from(this)
        inflater.inflate(layoutResId, contentContainer, true)
        // Runs after the child is inflated into the container, so every nested ViewGroup is
        // reached by the clipping pass.
        constrainTelevisionContentWidth(contentContainer)
        disableClippingRecursively(baseView)

        // Find progress bar from base layout
        progressBar = baseView.findViewById(R.id.progress_bar)

        super.setContentView(baseView)
        // Uses the private overload, which searches only inside baseView for a MaterialToolbar.
        setupToolbar(baseView, showHomeAsUp, title)
        enableTelevisionNavigation(baseView)
    }

    /**
     * Set content view with toolbar using a view directly
     */
    protected fun setContentViewWithToolbar(childView: View, showHomeAsUp: Boolean = true, title: CharSequence? = null) {
        // Same sequence as the layout-id variant, but it adds an existing view filling the
        // container.
        val baseView = LayoutInflater.from(this).inflate(R.layout.activity_base, null)
        val contentContainer = baseView.findViewById<FrameLayout>(R.id.content_container)

        // Add the content view to the container
        contentContainer.addView(
            childView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        constrainTelevisionContentWidth(contentContainer)
        disableClippingRecursively(baseView)

        // Find progress bar from base layout
        progressBar = baseView.findViewById(R.id.progress_bar)

        super.setContentView(baseView)
        setupToolbar(baseView, showHomeAsUp, title)
        enableTelevisionNavigation(baseView)
    }

    private fun constrainTelevisionContentWidth(contentContainer: View) {
        if (!TvUtils.isTv(this)) return

        // Example: at density 2.0, 760 dp gives 1520 px; on a 1920 px wide screen the container
        // becomes 1520 px wide and centred, and on a 1280 px screen it is capped at 1280.
        val maxWidthPx = (TV_CONTENT_MAX_WIDTH_DP * resources.displayMetrics.density).toInt()
        // Leaves the width alone unless the container sits in a FrameLayout-style parent whose
        // params support gravity.
        val layoutParams = contentContainer.layoutParams as? FrameLayout.LayoutParams ?: return
        layoutParams.width = minOf(maxWidthPx, resources.displayMetrics.widthPixels)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        contentContainer.layoutParams = layoutParams
    }

    /**
     * Public entry for subclasses that build their own TV layouts; it applies focus setup without
     * enabling row navigation.
     */
    protected fun installTelevisionFocus(root: View) {
        if (!TvUtils.isTv(this)) return
        applyTelevisionFocusRecursively(root)
        TvFocus.attach(window)
    }

    /**
     * On TV, enables row-based D-pad navigation and re-applies the focus setup
     * shortly after every layout pass.
     */
    private fun enableTelevisionNavigation(root: View) {
        if (!TvUtils.isTv(this)) return
        tvRowNavigation = true
        TvFocus.attach(window)
        val refine = Runnable {
            applyTelevisionFocusRecursively(root)
            focusFirstContentControlIfNone()
        }
        // Runs once immediately, then again after layout changes.
        refine.run()
        // Each layout pass cancels the pending refine and reposts it 150 ms later, so a burst of
        // layouts leads to a single refine after things settle. The listener is added on every
        // call.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            root.removeCallbacks(refine)
            root.postDelayed(refine, 150L)
        }
    }

    /**
     * If nothing holds focus, move focus to the top-left focusable leaf below
     * the toolbar, or else to the first focusable leaf found.
     */
    private fun focusFirstContentControlIfNone() {
        if (currentFocus != null || !hasWindowFocus()) return
        // Toolbar bottom in screen coordinates. Example: a toolbar at y=48 with height 112 gives
        // 160, so only leaves whose top is at y 160 or lower on screen are preferred; with no
        // toolbar the limit is 0.
        val headerBottom = findViewById<View>(R.id.toolbar)?.let { toolbar ->
            IntArray(2).also(toolbar::getLocationOnScreen)[1] + toolbar.height
        } ?: 0
        val candidates = mutableListOf<View>()
        collectFocusableLeaves(window.decorView, candidates)
        // Picks the smallest top, then the smallest left; if every leaf is above the limit, it
        // uses the first leaf in tree order.
        val firstBelow = candidates
            .filter { view -> IntArray(2).also(view::getLocationOnScreen)[1] >= headerBottom }
            .minWithOrNull(compareBy<View> { IntArray(2).also(it::getLocationOnScreen)[1] }
                .thenBy { IntArray(2).also(it::getLocationOnScreen)[0] })
            ?: candidates.firstOrNull()
        firstBelow?.requestFocus()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down presses of plain D-pad up or down are intercepted. If no row move happens,
        // the event falls through to normal platform focus search.
        if (tvRowNavigation && event.action == KeyEvent.ACTION_DOWN &&
            !event.isAltPressed && !event.isShiftPressed &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP)
        ) {
            val moved = moveFocusByRow(event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            if (moved) return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun moveFocusByRow(down: Boolean): Boolean {
        val focused = currentFocus ?: return false
        // While an enclosing RecyclerView can still scroll in that direction,
        // leave the key to the platform.
        var parent = focused.parent as? View
        while (parent != null) {
            // Scrolling lists keep their own D-pad handling until they reach their end, so row
            // jumps only happen at a list's edges or outside lists.
            if (parent is RecyclerView && parent.canScrollVertically(if (down) 1 else -1)) return false
            parent = parent.parent as? View
        }

        val candidates = mutableListOf<View>()
        collectFocusableLeaves(window.decorView, candidates)
        if (candidates.isEmpty()) return false

        fun rectOf(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }

        val bounds = candidates.associateWith(::rectOf)
        // Focus may sit on a child of a collected leaf, for example inside a focusable card; then
        // the parent that was collected is used as the current position.
        val current = candidates.firstOrNull { it === focused }
            ?: candidates.firstOrNull { it === focused.parent }
            ?: return false

        val rows = mutableListOf<MutableList<View>>()
        val rowTops = mutableListOf<Int>()
        val rowBottoms = mutableListOf<Int>()
        // Views are visited top to bottom, then left to right. A view joins the first row whose
        // growing vertical span contains its vertical centre. Example: a view spanning 100–200
        // starts a row; one spanning 110–190 (centre 150) joins it; one spanning 220–300 (centre
        // 260) starts a new row.
        candidates.sortedWith(compareBy<View> { bounds.getValue(it).top }
            .thenBy { bounds.getValue(it).left }).forEach { view ->
            val rect = bounds.getValue(view)
            val center = (rect.top + rect.bottom) / 2
            val index = rows.indexOfFirst { center in rowTops[rows.indexOf(it)]..rowBottoms[rows.indexOf(it)] }
            if (index >= 0) {
                rows[index].add(view)
                rowTops[index] = minOf(rowTops[index], rect.top)
                rowBottoms[index] = maxOf(rowBottoms[index], rect.bottom)
            } else {
                rows.add(mutableListOf(view))
                rowTops.add(rect.top)
                rowBottoms.add(rect.bottom)
            }
        }

        val currentRow = rows.indexOfFirst { current in it }
        val targetRow = if (down) currentRow + 1 else currentRow - 1
        // Returns false at the first row going up or the last row going down, handing the key back
        // to the platform.
        if (targetRow !in rows.indices || currentRow < 0) return false

        // Chooses the view in the target row whose horizontal centre is closest. Example: the
        // current centre x=300 and candidates at 100 and 350 give distances 200 and 50, so 350
        // wins.
        val center = (bounds.getValue(current).left + bounds.getValue(current).right) / 2
        val target = rows[targetRow].minByOrNull {
            val rect = bounds.getValue(it)
            abs((rect.left + rect.right) / 2 - center)
        } ?: return false
        return target.requestFocus()
    }

    private fun collectFocusableLeaves(view: View, out: MutableList<View>) {
        // Hidden or zero-sized views and their whole subtrees are skipped.
        if (!view.isShown || view.width <= 0 || view.height <= 0) return
        if (view is ViewGroup) {
            val before = out.size
            for (index in 0 until view.childCount) {
                collectFocusableLeaves(view.getChildAt(index), out)
            }
            // A ViewGroup counts as a leaf only when none of its descendants were added and it can
            // take focus itself, so a focusable card with no focusable children is one stop.
            if (out.size == before && view.isFocusable && view.isEnabled) out.add(view)
        } else if (view.isFocusable && view.isEnabled) {
            out.add(view)
        }
    }

    private fun applyTelevisionFocusRecursively(view: View) {
        // Undoes, for this one parent, the clipping that disableClippingRecursively turned off.
        if (TvFocus.isViewport(view)) {
            // Let the viewport's parent clip its children again.
            (view.parent as? ViewGroup)?.clipChildren = true
        }
        // The tag makes the padding a one-time change, even though this method runs again after
        // every layout.
        if (view is RecyclerView && view.getTag(R.id.tag_tv_focus_ring) != true
            && TvFocus.isViewport(view)
        ) {
            // Pad the list once so focus rings fit inside it; items may still
            // draw into the padding.
            view.setTag(R.id.tag_tv_focus_ring, true)
            // Example: at density 2.0 the inset is 32 px. Because of maxOf, existing padding that
            // is already larger is kept.
            val inset = (16.0f * resources.displayMetrics.density).toInt()
            view.clipToPadding = false
            view.setPadding(
                maxOf(view.paddingLeft, inset),
                maxOf(view.paddingTop, inset),
                maxOf(view.paddingRight, inset),
                maxOf(view.paddingBottom, inset),
            )
        }
        // Clickable views become reachable by D-pad without taking focus on touch.
        if (view.isClickable && !view.isFocusable) {
            view.isFocusable = true
            view.isFocusableInTouchMode = false
        }
        // Turns off the platform's default focus highlight, which exists only on API 26 and above.
        if (view.isFocusable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.defaultFocusHighlightEnabled = false
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyTelevisionFocusRecursively(view.getChildAt(index))
            }
        }
    }

    /**
     * Recurses only through ViewGroups and sets both flags on each, so children can draw outside
     * their parents' bounds and padding.
     */
    private fun disableClippingRecursively(view: View) {
        if (view !is ViewGroup) return
        view.clipChildren = false
        view.clipToPadding = false
        for (index in 0 until view.childCount) {
            disableClippingRecursively(view.getChildAt(index))
        }
    }

    private fun installBaseDecorEnhancements(providedRoot: View? = null) {
        // With no view given, it uses the first child of android.R.id.content; if there is none,
        // it does nothing.
        val root = providedRoot
            ?: findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
            ?: return
        disableClippingRecursively(root)
    }

    /**
     * Example: 10 dp at density 1.5 gives 15.0, rounded to 15 px.
     */
    private fun dpToPx(valueDp: Int): Int = dpToPxFloat(valueDp.toFloat()).roundToInt()

    private fun dpToPxFloat(valueDp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueDp,
            resources.displayMetrics,
        )
    }

    /**
     * Unlike the protected overload, it searches only inside baseRoot and sets the title on the
     * action bar directly.
     */
    private fun setupToolbar(baseRoot: View, showHomeAsUp: Boolean, title: CharSequence?) {
        val toolbar = baseRoot.findViewById<MaterialToolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
            title?.let { supportActionBar?.title = it }
        }
    }

    /**
     * Show loading state after a short delay; calls nest with hideLoading
     */
    protected fun showLoading() {
        // Posted to the UI thread so callers on any thread update the counter without racing.
        // Re-posting restarts the delay; it is skipped when the bar is already visible.
        runOnUiThread {
            loadingDepth += 1
            window.decorView.removeCallbacks(loadingShowRunnable)
            if (!loadingVisible) {
                window.decorView.postDelayed(loadingShowRunnable, LOADING_SHOW_DELAY_MS)
            }
        }
    }

    /**
     * Hide loading state
     */
    protected fun hideLoading() {
        runOnUiThread {
            // Example: two showLoading calls then one hideLoading leaves depth 1 and the bar
            // stays. The second call reaches 0, cancels any pending show and hides the bar; extra
            // calls stay at 0.
            loadingDepth = (loadingDepth - 1).coerceAtLeast(0)
            if (loadingDepth == 0) {
                window.decorView.removeCallbacks(loadingShowRunnable)
                progressBar?.visibility = View.GONE
                loadingVisible = false
            }
        }
    }

    /**
     * Clears the whole nesting at once, used on onStop and on session expiry.
     */
    protected fun resetLoadingState() {
        runOnUiThread {
            loadingDepth = 0
            window.decorView.removeCallbacks(loadingShowRunnable)
            progressBar?.visibility = View.GONE
            loadingVisible = false
        }
    }

    protected fun handleAuthFailure(error: Throwable): Boolean {
        // Only an HTTP-style 401 from the mobile API is handled here; for anything else the caller
        // keeps its own error handling.
        if (error !is MobileApiException || error.code != 401) {
            return false
        }
        // Clears the pending-refresh flag so the next onResume does not start a refresh for a dead
        // session.
        MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", false)
        resetLoadingState()
        lifecycleScope.launch {
            // Invalidation runs in the background and its failure is swallowed, so the redirect to
            // login happens either way.
            runCatching {
                BackendAuthManager.invalidateSession()
            }
        }
        toast(getString(R.string.brand_session_expired_message))
        // The clear-task and new-task flags, together with finishAffinity, leave login as the only
        // screen in the task.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finishAffinity()
        return true
    }

    /**
     * Returns null for cancellations, which callers read as "show nothing"; otherwise it returns a
     * localized message. Example: "Read timed out" maps to the timeout string, and a blank message
     * maps to fallbackResId.
     */
    protected fun resolveUserFacingErrorMessage(error: Throwable, fallbackResId: Int = R.string.toast_failure): String? {
        if (error is CancellationException) return null
        val message = error.message?.trim().orEmpty()
        if (
            message.contains("job was canceled", ignoreCase = true) ||
            message.contains("job was cancelled", ignoreCase = true) ||
            message.equals("canceled", ignoreCase = true) ||
            message.equals("cancelled", ignoreCase = true) ||
            message.contains("request was canceled", ignoreCase = true) ||
            message.contains("request was cancelled", ignoreCase = true)
        ) {
            return null
        }
        return when {
            // Matched by exception type or message text, so wrapped errors whose message mentions
            // a timeout also get the timeout string.
            error is SocketTimeoutException ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) -> {
                getString(R.string.brand_network_timeout_message)
            }

            error is SSLHandshakeException ||
                message.contains("ssl handshake", ignoreCase = true) -> {
                getString(R.string.brand_network_ssl_message)
            }

            else -> message.ifBlank { getString(fallbackResId) }
        }
    }

    fun toastResolvedError(error: Throwable, fallbackResId: Int = R.string.toast_failure) {
        resolveUserFacingErrorMessage(error, fallbackResId)?.let { toast(it) }
    }

    /**
     * Report a payment failure: a toast on phones, a dialog focused on its
     * single button on Android TV.
     */
    protected fun reportPaymentFailure(error: Throwable) {
        // Phones get a toast and show nothing for cancellations; on TV a cancelled request still
        // gets a dialog with the generic failure text.
        if (!TvUtils.isTv(this)) {
            toastResolvedError(error)
            return
        }
        val message = resolveUserFacingErrorMessage(error, R.string.toast_failure)
            ?: getString(R.string.toast_failure)
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.brand_close, null)
            .create()
        dialog.show()
        // Set after show(), once the dialog window has its decor, and focus goes to the close
        // button so the D-pad has a target.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_payment_qr_dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        dialog.window?.let { TvFocus.attach(it) }
    }

    /**
     * Reports whether the bar is on screen; it is false during the initial delay even while work
     * is pending.
     */
    protected fun isLoadingVisible(): Boolean {
        return loadingVisible
    }

    protected fun showSubscriptionManagementDialog(nextPath: String = "/subscribe") {
        openSubscriptionManagementSite(nextPath)
    }

    /**
     * Reuses the subscription dialog layout, hiding the Telegram management button and giving the
     * site button the linking label and action.
     */
    protected fun showTelegramLinkRequiredDialog(message: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_manage_subscription, null, false)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_title).text = getString(R.string.brand_profile_telegram_link)
        dialogView.findViewById<TextView>(R.id.tv_description).text = message
        dialogView.findViewById<View>(R.id.btn_manage_tg).visibility = View.GONE

        val manageSiteButton = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_manage_site)
        manageSiteButton.text = getString(R.string.brand_profile_telegram_link)
        manageSiteButton.setOnClickListener {
            dialog.dismiss()
            openTelegramLinking()
        }

        dialogView.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // Transparent window background, so the inflated layout's own background is the only one
        // drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    protected fun openTelegramLinking() {
        showLoading()
        lifecycleScope.launch {
            runCatching {
                // Asks the backend for a browser launch aimed at the linking path.
                BackendAuthManager.createBrowserLaunch("/link-telegram")
            }.onSuccess { launch ->
                hideLoading()
                // Set before leaving the app, so returning to any BaseActivity triggers the
                // bootstrap refresh in onResume.
                MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", true)
                // A redirect URL is preferred over HTML content; with neither, a generic failure
                // toast is shown.
                when {
                    !launch.redirectUrl.isNullOrBlank() -> Utils.openUri(this@BaseActivity, launch.redirectUrl)
                    !launch.html.isNullOrBlank() -> Utils.openHtmlBridge(this@BaseActivity, launch.html)
                    else -> toast(getString(R.string.toast_failure))
                }
            }.onFailure {
                hideLoading()
                Utils.openAutoLoginProfile(
                    this@BaseActivity,
                    MmkvManager.decodeSettingsString("pref_auth_last_login"),
                    MmkvManager.decodeSettingsString("pref_auth_last_password"),
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; the flag checks inside make it a no-op unless an external browser
        // trip is pending.
        refreshBootstrapAfterExternalBrowserIfNeeded()
    }

    /**
     * Called after a successful bootstrap refresh; subclasses override it to reload what depends
     * on account state.
     */
    protected open fun onAuthBootstrapRefreshed() = Unit

    /**
     * Show a payment link as a QR code if running on Android TV.
     * Returns true when the QR dialog was shown, false otherwise.
     */
    protected fun showPaymentQrIfTv(
        link: MobilePaymentLink,
        createLink: suspend () -> MobilePaymentLink,
        onPaid: () -> Unit,
    ): Boolean {
        // Returns false on phones so the caller can open the link another way.
        if (!TvUtils.isTv(this)) return false
        showPaymentQr(link, createLink, onPaid)
        return true
    }

    /**
     * Show a payment link as a QR code dialog.
     */
    protected fun showPaymentQr(
        link: MobilePaymentLink,
        createLink: suspend () -> MobilePaymentLink,
        onPaid: () -> Unit,
    ) {
        // The link, the createLink factory and onPaid callback all go to PaymentQrDialog, which
        // shows the link given here.
        PaymentQrDialog(this, createLink, onPaid).show(link)
    }

    private fun openSubscriptionManagementSite(nextPath: String) {
        startActivity(RenewKeyActivity.newIntent(this, "extend"))
        return
        // The browser-link flow below is never reached.
        lifecycleScope.launch {
            runCatching {
                BackendAuthManager.createBrowserLink(nextPath)
            }.onSuccess { link ->
                hideLoading()
                if (showPaymentQrIfTv(
                        link = MobilePaymentLink(link, null),
                        createLink = { MobilePaymentLink(BackendAuthManager.createBrowserLink(nextPath), null) },
                        onPaid = { onAuthBootstrapRefreshed() },
                    )
                ) {
                    return@onSuccess
                }
                MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", true)
                if (!Utils.openUri(this@BaseActivity, link)) {
                    showPaymentQr(
                        link = MobilePaymentLink(link, null),
                        createLink = { MobilePaymentLink(BackendAuthManager.createBrowserLink(nextPath), null) },
                        onPaid = { onAuthBootstrapRefreshed() },
                    )
                }
            }.onFailure { error ->
                hideLoading()
                toastResolvedError(error)
            }
        }
    }

    private fun refreshBootstrapAfterExternalBrowserIfNeeded() {
        // Checks run cheapest first: in-flight guard, pending flag, then login state; a pending
        // flag with no logged-in session is simply cleared.
        if (browserRefreshInFlight) {
            return
        }
        if (!MmkvManager.decodeSettingsBool("pref_auth_pending_browser_refresh", false)) {
            return
        }
        if (!MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
            MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", false)
            return
        }
        browserRefreshInFlight = true
        showLoading()
        lifecycleScope.launch {
            // The finally block clears the flag and the in-flight guard and balances showLoading,
            // whether the refresh succeeds, fails or is cancelled.
            try {
                runCatching {
                    BackendAuthManager.refreshBootstrap()
                }.onSuccess {
                    onAuthBootstrapRefreshed()
                }.onFailure { error ->
                    if (!handleAuthFailure(error)) toastResolvedError(error)
                }
            } finally {
                MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", false)
                browserRefreshInFlight = false
                hideLoading()
            }
        }
    }

}
