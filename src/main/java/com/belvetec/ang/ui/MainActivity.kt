/*
 * Home screen. render draws the selected key and server, access warnings and one-shot notices from
 * stored state. refresh reloads that state from the backend and renders again when it succeeds.
 * The power button and connection views follow V2RayServiceManager.runningState, and a changed
 * server while connected is applied by stopping the service and starting it again once the state
 * turns false. Pickers, renewal and VPN permission return through result launchers, while push
 * broadcasts and new intents trigger pending navigation and a refresh. The drawer and quick
 * buttons open the other screens.
 */
package com.belvetec.ang.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivityMainBinding
import com.belvetec.ang.databinding.DialogReviewPromptBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PushNavigationManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.util.TvUtils
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Home: the selected key and server, the connect button, access and notices, and the drawer with the
 * other screens. Opened by login (extra_warm_start_session) and by push navigation.
 */
class MainActivity : BaseActivity() {
    private val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    /**
     * Limits the review dialog to once per activity instance, even when render runs again before
     * the backend records that it was shown.
     */
    private var reviewPromptShown = false
    /**
     * The server in use, captured each time runningState turns true. It is compared with the
     * selection when a picker returns.
     */
    private var connectedServer: String? = null
    /**
     * Marks a stop as a reconnect. The next false running state clears it and starts the VPN
     * again.
     */
    private var reconnect = false

    /**
     * Both pickers store the choice themselves (extra_local_selection_only); a new server while connected is
     * connected at once.
     */
    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        render()
        val newServer = MmkvManager.selectServer != connectedServer
        // Only an OK result, with the service running and a different stored server, stops the
        // VPN. For example, when connected on A and B is picked, the service stops and
        // renderConnection then starts B.
        if (result.resultCode == RESULT_OK && V2RayServiceManager.isRunning() && newServer) {
            reconnect = true
            V2RayServiceManager.stopVService(this)
        }
    }
    private val renewLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.data?.getBooleanExtra("extra_payment_success", false) == true) {
            // The flag makes render show the payment notice, and refresh loads the new access.
            MmkvManager.encodeSettings("pref_payment_success_notice_pending", true)
            refresh()
        }
        // A payment made in the browser was loaded by the renew screen on its return: shown here too.
        render()
    }
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A denied permission leaves the VPN off without any message.
        if (it.resultCode == RESULT_OK) startVpn()
    }

    private val bootstrapRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("event_type") == PaymentSignalBus.EVENT_PAYMENT_SUCCESS) {
                val raw = intent.getStringExtra("raw_data")
                // Passes null when raw_data is missing or is not JSON.
                val paymentId = runCatching { JSONObject(raw!!).optString("payment_id") }.getOrNull()
                PaymentSignalBus.publishPaymentSuccess(paymentId)
            }
            // Consuming the flag here keeps onCreate's check from starting a second refresh for
            // the same push.
            PushNavigationManager.consumeBootstrapRefreshPending()
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupToolbar(binding.toolbar, showHomeAsUp = false, title = getString(R.string.app_name))
        ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar, R.string.app_name, R.string.app_name)
            .also { binding.drawerLayout.addDrawerListener(it) }.syncState()
        bindActions()
        // Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
        // activity's whole life, not only while it is visible.
        ContextCompat.registerReceiver(
            this, bootstrapRefreshReceiver, IntentFilter(ACTION_PUSH_BOOTSTRAP_REFRESH),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        lifecycleScope.launch {
            // The connection views follow runningState only while the activity is at least
            // started.
            repeatOnLifecycle(Lifecycle.State.STARTED) { V2RayServiceManager.runningState.collect(::renderConnection) }
        }
        openPendingNavigation()

        val warmStart = intent.getBooleanExtra("extra_warm_start_session", false)
        // The overlay covers the screen until the cached session has loaded. render then shows
        // stored data before the network refresh.
        binding.warmSessionOverlay.isVisible = warmStart
        lifecycleScope.launch {
            // A failed warm start is ignored, and render and the refresh check still run.
            if (warmStart) runCatching { BackendAuthManager.warmStartSessionFromCache() }
            binding.warmSessionOverlay.isVisible = false
            render()
            // Because of short-circuiting, the pending push flag is consumed only when this is not
            // a warm start.
            if (warmStart || PushNavigationManager.consumeBootstrapRefreshPending() ||
                BackendAuthManager.shouldRefreshBootstrap()
            ) {
                refresh()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest launch.
        setIntent(intent)
        openPendingNavigation()
        refresh()
    }

    override fun onDestroy() {
        unregisterReceiver(bootstrapRefreshReceiver)
        super.onDestroy()
    }

    /**
     * A bootstrap refreshed elsewhere only re-renders here, without another fetch.
     */
    override fun onAuthBootstrapRefreshed() = render()

    private fun bindActions() {
        mapOf(
            binding.drawerAbout to AboutActivity::class.java,
            binding.drawerAppCode to AppCodeActivity::class.java,
            binding.drawerBonus to BonusActivity::class.java,
            binding.drawerDownload to DownloadActivity::class.java,
            binding.drawerProfile to ProfileActivity::class.java,
            binding.drawerReferral to ReferralProgramActivity::class.java,
            binding.drawerSettings to SettingsActivity::class.java,
            binding.drawerSupport to SupportActivity::class.java,
            binding.drawerWheel to WheelActivity::class.java,
            binding.btnAppCode to AppCodeActivity::class.java,
            binding.btnTvAppCode to AppCodeActivity::class.java,
            binding.btnFreeRenew to FreeVpnGuideActivity::class.java,
        ).forEach { (view, screen) ->
            view.setOnClickListener {
                // Closes the drawer before leaving, so it is shut when the user returns.
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this, screen))
            }
        }
        binding.drawerLanguage.setOnClickListener {
            binding.drawerLayout.closeDrawers()
            SettingsActivity.showLanguagePicker(this)
        }
        binding.btnTvMenu.setOnClickListener { binding.drawerLayout.openDrawer(binding.drawerPanel) }
        // Both the key picker and the server picker go through pickerLauncher, so either choice
        // can trigger the reconnect.
        val openKeys = View.OnClickListener { pickerLauncher.launch(Intent(this, BackendKeyActivity::class.java)) }
        binding.cardSelectedKey.setOnClickListener(openKeys)
        binding.tvChangeKey.setOnClickListener(openKeys)
        val openServers = View.OnClickListener { pickerLauncher.launch(Intent(this, ServerPickerActivity::class.java)) }
        binding.cardSelectedServer.setOnClickListener(openServers)
        binding.tvChangeServer.setOnClickListener(openServers)
        val renew = View.OnClickListener {
            val keyId = BackendAuthManager.getSelectedKeyId()
            renewLauncher.launch(RenewKeyActivity.newIntent(this, RenewKeyActivity.MODE_EXTEND, keyId))
        }
        binding.btnRenewAccess.setOnClickListener(renew)
        binding.btnSubscriptionWarningRenew.setOnClickListener(renew)
        binding.btnTrialAccess.setOnClickListener {
            // The loading indicator stays up until the trial call ends either way. On success, the
            // notice flag is set before refresh so the render that follows shows the notice.
            showLoading()
            lifecycleScope.launch {
                runCatching { BackendAuthManager.activateTrial() }
                    .onSuccess {
                        MmkvManager.encodeSettings("pref_trial_activated_notice_pending", true)
                        refresh()
                    }
                    .onFailure { if (!handleAuthFailure(it)) toastResolvedError(it) }
                hideLoading()
            }
        }
        binding.btnPower.setOnClickListener {
            if (V2RayServiceManager.isRunning()) {
                V2RayServiceManager.stopVService(this)
            } else {
                // prepare returns an intent only while VPN permission is still needed. Null means
                // the VPN starts at once.
                VpnService.prepare(this)?.let(vpnPermissionLauncher::launch) ?: startVpn()
            }
        }
        binding.tvQuickActions.isVisible = TvUtils.isTv(this)
    }

    private fun startVpn() {
        // A false return is reported as no server being selected.
        if (!V2RayServiceManager.startVServiceFromToggle(this)) toast(R.string.brand_main_no_server)
    }

    private fun openPendingNavigation() {
        val pending = PushNavigationManager.consumePendingNavigation() ?: return
        val target =
            PushNavigationManager.buildTargetIntent(this, pending.deeplinkTarget, pending.eventType, pending.ticketId)
        // Navigation aimed at this screen is not started again.
        if (target.component?.className != MainActivity::class.java.name) startActivity(target)
    }

    private fun refresh() {
        showLoading()
        lifecycleScope.launch {
            // The counters flag is cleared only after a successful refresh, so it stays pending
            // after a failure.
            val counters = PushNavigationManager.hasDeviceCountersRefreshPending()
            runCatching { BackendAuthManager.refreshBootstrap(syncVpnState = true, forceDeviceCounters = counters) }
                .onSuccess {
                    if (counters) PushNavigationManager.clearDeviceCountersRefreshPending()
                    render()
                }
                .onFailure { handleAuthFailure(it) }
            hideLoading()
        }
    }

    private fun renderConnection(running: Boolean) {
        if (running) {
            connectedServer = MmkvManager.selectServer
        } else if (reconnect) {
            reconnect = false
            startVpn()
        }
        binding.btnPower.isSelected = running
        binding.ivPowerPulseInner.isVisible = running
        binding.ivPowerPulseOuter.isVisible = running
        binding.tvConnectHint.setText(if (running) R.string.brand_main_connected else R.string.brand_main_disconnected)
    }

    private fun render() {
        val bootstrap = BackendAuthManager.readBootstrap()
        val key = BackendAuthManager.getSelectedKey()
        binding.tvSelectedKey.text = key?.title ?: getString(R.string.brand_profile_no_keys)
        binding.tvSelectedServer.text = MmkvManager.selectServer?.let { MmkvManager.decodeServerConfig(it)?.remarks }
            ?: getString(R.string.brand_main_no_server)

        val expireAt = key?.expireAtEpochMillis
        binding.cardSubscriptionExpiry.isVisible = expireAt != null
        binding.tvSubscriptionExpiry.text = expireAt?.let(Utils::formatTimestamp)
        binding.tvSubscriptionExpiryMeta.text = key?.statusText
        // Expired means an inactive key or an expiry in the past, and expiring means less than
        // three days left. An expiry in 2 days shows the expiring title, and yesterday shows the
        // expired title. With no key, neither applies and the renew button hides.
        val expired = key != null && (!key.isActive || (expireAt != null && expireAt < System.currentTimeMillis()))
        val expiring = !expired && expireAt != null && expireAt - System.currentTimeMillis() < WARNING_BEFORE_EXPIRY_MS
        binding.cardSubscriptionWarning.isVisible = expired || expiring
        binding.tvSubscriptionWarningTitle.setText(
            if (expired) R.string.brand_main_expired_title else R.string.brand_main_expiring_title
        )
        binding.tvSubscriptionWarningSubtitle.setText(R.string.brand_main_renew_subtitle)
        binding.btnFreeRenew.isVisible = expired || expiring
        binding.btnRenewAccess.isVisible = key != null
        // The trial is offered only when a bootstrap exists and lists no keys.
        binding.btnTrialAccess.isVisible = bootstrap != null && bootstrap.keys.isEmpty()

        val trialNotice = MmkvManager.decodeSettingsBool("pref_trial_activated_notice_pending", false)
        val paymentNotice = MmkvManager.decodeSettingsBool("pref_payment_success_notice_pending", false)
        // The trial text wins when both notices are pending. Both flags are cleared once shown, so
        // each notice is set up by a single render.
        if (trialNotice || paymentNotice) {
            binding.cardTrialActivatedNotice.isVisible = true
            binding.tvTrialNoticeTitle.setText(
                if (trialNotice) R.string.brand_main_trial_notice_title else R.string.brand_qr_pay_paid
            )
            binding.tvTrialActivatedNotice.setText(
                if (trialNotice) R.string.brand_main_trial_notice else R.string.brand_main_payment_notice
            )
            MmkvManager.encodeSettings("pref_trial_activated_notice_pending", false)
            MmkvManager.encodeSettings("pref_payment_success_notice_pending", false)
        }

        val prompt = bootstrap?.reviewPrompt
        // Shown when the bootstrap marks the prompt eligible and not yet shown, and this instance
        // has not shown it.
        if (prompt != null && prompt.eligible && !prompt.alreadyShown && !reviewPromptShown) {
            showReviewPrompt(prompt.reason)
        }
    }

    private fun showReviewPrompt(reason: String) {
        reviewPromptShown = true
        val dialogBinding = DialogReviewPromptBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).show()
        dialogBinding.btnReviewLater.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnReviewNow.setOnClickListener {
            dialog.dismiss()
            Utils.openUri(this, "market://details?id=$packageName")
        }
        // The stored account learns it too, or the next start would ask again from it.
        lifecycleScope.launch {
            // Refreshes only when the backend reports the mark as saved. Any failure counts as
            // false.
            if (runCatching { BackendAuthManager.markReviewPromptShown(reason) }.getOrDefault(false)) refresh()
        }
    }

    companion object {
        const val ACTION_PUSH_BOOTSTRAP_REFRESH = "com.vpndone.app.action.push_bootstrap_refresh"
        /**
         * 3 days = 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
         */
        private const val WARNING_BEFORE_EXPIRY_MS = 3 * 24 * 60 * 60 * 1000L
    }
}
