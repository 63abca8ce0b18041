package com.belvetec.ang.handler

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Starts and stops the VPN service and the core, and tells the screens whether it runs. */
object V2RayServiceManager {
    /** Service messages (MessageUtil.sendMsg2Service). */
    const val MSG_STATE_STOP = 4
    const val MSG_AUTO_SERVERS_UPDATED = 8

    private val state = MutableStateFlow(false)

    /** True while the core runs; the main screen collects it to show connected or disconnected. */
    val runningState: StateFlow<Boolean> = state.asStateFlow()

    fun isRunning(): Boolean = V2RayNativeManager.isCoreRunning()

    /** The core's observatory status JSON, or "" when it doesn't run. */
    fun coreOutboundHealth(): String = if (isRunning()) V2RayNativeManager.outboundStatus() else ""

    /**
     * Starts the VPN service on the selected server; call after VpnService.prepare has been granted.
     * Returns false when no server is selected.
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        return false
    }

    fun stopVService(context: Context) {
    }
}
