/*
 * Runs the VPN as a foreground service. onStartCommand shows the notification, then startVpn reads
 * the selected server, establishes the tun and starts the core. Only after that does it register
 * the message receiver, the network callback and, when there are two or more candidates, a
 * ConnectionMonitor. The monitor drives failover through the FailoverHost members here, such as
 * switchCore, probePortFor and networkType, and shares candidates and activeIndex with them.
 * Broadcasts can stop the service, restart it, or refresh the auto candidate list. stopVpn tears
 * everything down and can run more than once, because the active flag limits the unregister calls
 * to a started service.
 */
package com.belvetec.ang.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.handler.AutoBypassManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NodeDiagnosticsManager
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.failover.AutoServer
import com.belvetec.ang.service.failover.ConnectionMonitor
import com.belvetec.ang.service.failover.NetworkInfoUtil
import com.belvetec.ang.service.failover.ProbeChannels
import com.belvetec.ang.service.failover.SpeedBookStore
import com.belvetec.ang.util.MessageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The VPN: a tun interface for the apps the per-app settings let in, and the core on the selected
 * server. With the auto server selected, its subscription's other servers are the candidates the
 * failover monitor switches between.
 */
class V2RayVpnService : VpnService(), ConnectionMonitor.FailoverHost {
    /**
     * In the shown code this scope is used only by the AutoBypassManager call that follows a stop.
     * Its SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tun: ParcelFileDescriptor? = null
    private var monitor: ConnectionMonitor? = null
    /**
     * Set at the start of startVpn. autoCandidates takes the subscription id from this server, so
     * it must be set before that call.
     */
    private var selectedGuid = ""
    /**
     * Becomes true only once the core is running. It makes a repeated onStartCommand a no-op and
     * decides whether stopVpn unregisters anything.
     */
    @Volatile private var active = false

    override var socksPort = V2RayServiceManager.DEFAULT_SOCKS_PORT.toInt()
    /**
     * Empty unless the auto server is selected. startVpn sets it best first for the current
     * network type, and its indices are the probe channel indices that switchCore and probePortFor
     * use.
     */
    @Volatile override var candidates: List<String> = emptyList()
    /**
     * Position in candidates of the server the core is running.
     */
    @Volatile override var activeIndex = 0

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra(MessageUtil.EXTRA_KEY, 0)) {
                V2RayServiceManager.MSG_STATE_STOP -> stopVpn()
                V2RayServiceManager.MSG_STATE_RESTART -> {
                    stopVpn()
                    // stopVpn clears active first, so a new start that reaches onStartCommand is
                    // not ignored.
                    V2RayServiceManager.startVServiceFromToggle(this@V2RayVpnService)
                }
                V2RayServiceManager.MSG_AUTO_SERVERS_UPDATED -> onAutoServersUpdated()
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Any network that appears, is lost or changes capabilities passes the current network
        // type to the monitor. When there is no monitor, nothing happens.
        override fun onAvailable(network: Network) = onNetworkChanged()
        override fun onLost(network: Network) = onNetworkChanged()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onNetworkChanged()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while running is ignored, and the notification and core stay as they
        // are.
        if (active) return START_STICKY
        // The notification goes up before the start work because a foreground service must call
        // startForeground promptly. If the start fails, stopVpn removes it again.
        showNotification()
        if (!startVpn()) {
            stopVpn()
            // Not sticky, so the system does not recreate a service that could not start.
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun startVpn(): Boolean {
        selectedGuid = MmkvManager.selectServer.orEmpty()
        val selected = MmkvManager.decodeServerConfig(selectedGuid) ?: return false
        // Read before switchCore, because the probe ports are derived from it.
        socksPort = V2RayServiceManager.socksPort()
        // For the auto server, the candidates are the other servers of its subscription, ordered
        // by SpeedBookStore for this network type. For any other server the list stays empty and
        // the core runs that server itself.
        candidates = if (AutoServer.isAutoRemark(selected.remarks)) {
            SpeedBookStore.bestFirst(autoCandidates(), networkType(), ::nameOf)
        } else {
            emptyList()
        }
        activeIndex = 0
        // establish() returns null or throws when the interface cannot be set up. Either way the
        // start returns false and onStartCommand calls stopVpn.
        tun = runCatching { buildTun(selected.remarks).establish() }
            .onFailure { Log.w(TAG, "VPN interface not established: ${it.message}") }.getOrNull() ?: return false
        // The core starts on the best candidate, or on the selected server when there are no
        // candidates.
        if (!switchCore(candidates.firstOrNull() ?: selectedGuid)) return false
        active = true
        // These registrations happen only after a successful start, which matches stopVpn
        // unregistering them only while active.
        ContextCompat.registerReceiver(this, messageReceiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
        connectivity().registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback)
        // A single candidate leaves nothing to fail over to, so no monitor is created.
        if (candidates.size >= 2) monitor = ConnectionMonitor(this).also { it.start() }
        NodeDiagnosticsManager.sample(this)
        return true
    }

    private fun buildTun(session: String): Builder {
        val builder = Builder().setSession(session).setMtu(1500)
            .addAddress("10.10.14.1", 30)
            .addRoute("0.0.0.0", 0)
        val apps = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty()
        val perApp = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false) && apps.isNotEmpty()
        // The set becomes an allow-list only when per-app proxy is on, the set is non-empty and
        // bypass is off. Otherwise it is a deny-list when in use. This app is excluded in every
        // case, in allow-list mode by not being listed. Each package is added inside runCatching
        // because the builder throws for a package that is not installed.
        if (perApp && !MmkvManager.decodeSettingsBool("pref_bypass_apps", false)) {
            apps.forEach { runCatching { builder.addAllowedApplication(it) } }
        } else {
            // The app itself stays outside, so the core's own connections and the direct probes don't loop back in.
            (if (perApp) apps + packageName else setOf(packageName)).forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        return builder
    }

    /** The other servers of the auto server's subscription. */
    private fun autoCandidates(): List<String> {
        // Returns empty when the selected server is gone or has no subscription id.
        val subId = MmkvManager.decodeServerConfig(selectedGuid)?.subscriptionId ?: return emptyList()
        return MmkvManager.decodeAllServerList().filter { guid ->
            val p = MmkvManager.decodeServerConfig(guid)
            // Keeps the store's order. The auto entry is recognised by its remark and dropped, so
            // it is never a candidate.
            p != null && p.subscriptionId == subId && !AutoServer.isAutoRemark(p.remarks)
        }
    }

    private fun onAutoServersUpdated() {
        // Runs only while the service is active with the auto server. A manual server has no
        // candidate list to refresh, and after an update empties the list, later updates stop here
        // too.
        if (!active || candidates.isEmpty()) return
        val current = candidates.getOrNull(activeIndex)
        val updated = autoCandidates()
        // The new list is in store order, not SpeedBookStore order. An identical list (same GUIDs
        // in the same order) changes nothing.
        if (updated == candidates) return
        candidates = updated
        val gone = current !in updated
        // For example, if the current server was at 2 and is at index 1 of the new list,
        // activeIndex becomes 1. If it was removed, activeIndex becomes 0.
        activeIndex = if (gone) 0 else updated.indexOf(current)
        val m = monitor
        if (updated.size >= 2 && m != null) {
            // The probe channels follow the new list; a server gone from it is the monitor's to replace.
            if (!gone) switchCore(current!!)
            m.onCandidatesUpdated(gone)
            return
        }
        (if (gone) updated.firstOrNull() else current)?.let { switchCore(it) }
        if (updated.size >= 2) {
            monitor = ConnectionMonitor(this).also { it.start() }
        } else {
            // With fewer than two servers, any existing monitor is shut down.
            m?.shutdown()
            monitor = null
        }
    }

    private fun onNetworkChanged() {
        monitor?.onNetworkSignature(networkType())
    }

    private fun stopVpn() {
        // Only the unregistering depends on active. Everything after it runs on every call, so a
        // start that failed partway is torn down as well.
        if (active) {
            active = false
            runCatching { unregisterReceiver(messageReceiver) }
            runCatching { connectivity().unregisterNetworkCallback(networkCallback) }
        }
        monitor?.shutdown()
        monitor = null
        V2RayServiceManager.stopCoreLoop()
        runCatching { tun?.close() }
        tun = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        // The application context is captured before launching, for a coroutine that runs after
        // stopSelf.
        val appContext = applicationContext
        scope.launch { AutoBypassManager.consumePendingRefreshIfSafe(appContext) }
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        if (active) stopVpn()
        super.onDestroy()
    }

    private fun showNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist from API 26. Creating the same channel id again on a later start only
        // updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        val remarks = MmkvManager.decodeServerConfig(MmkvManager.selectServer.orEmpty())?.remarks.orEmpty()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_lock_24dp)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(remarks)
            .setOngoing(true)
            .build()
        // From API 34 a foreground service needs a declared type. Below that, 0 is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun connectivity() = getSystemService(ConnectivityManager::class.java)

    /**
     * Falls back to the GUID for a server the store no longer has.
     */
    override fun nameOf(guid: String): String = MmkvManager.decodeServerConfig(guid)?.remarks ?: guid

    override fun networkType(): String = NetworkInfoUtil.currentType(this)

    override fun isServiceActive(): Boolean = active

    override fun isDeviceInteractive(): Boolean = getSystemService(PowerManager::class.java).isInteractive

    override fun proxyDownlinkBytes(): Long = V2RayNativeManager.queryDownlink("proxy")

    /**
     * Returns null for an index outside the current list. Otherwise the port is derived from
     * socksPort and the index.
     */
    override fun probePortFor(index: Int): Int? =
        if (index in candidates.indices) ProbeChannels.probePort(socksPort, index) else null

    /** Restarts the core on [guid], with probe channels for the candidates when there are two or more. */
    override fun switchCore(guid: String): Boolean {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return false
        // Reads candidates once, so the probe map matches a single list even if the list is
        // replaced meanwhile.
        val list = candidates
        val probes = if (list.size >= 2) {
            // Candidates whose config cannot be decoded are left out but the others keep their
            // index. For example, [a, missing, c] gives probes for 0 and 2.
            list.withIndex().mapNotNull { (i, g) -> MmkvManager.decodeServerConfig(g)?.let { i to it } }.toMap()
        } else {
            emptyMap()
        }
        return V2RayServiceManager.startCoreLoop(profile, probes)
    }

    companion object {
        private const val TAG = "V2RayVpnService"
        private const val CHANNEL_ID = "vpn_service"
        private const val NOTIFICATION_ID = 1
    }
}
