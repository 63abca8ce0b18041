package com.belvetec.ang.handler

object SettingsChangeManager {
    /** Set when changed settings need the VPN service restarted; the service clears it once it has. */
    const val PREF_RESTART_SERVICE_PENDING = "pref_restart_service_pending"

    fun makeRestartService() {
        MmkvManager.encodeSettings(PREF_RESTART_SERVICE_PENDING, true)
    }
}
