package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.util.MessageUtil

object SettingsChangeManager {
    /** Changed settings reach a running VPN: the service builds its tun and core again on them. */
    fun makeRestartService() {
        if (V2RayServiceManager.isRunning()) {
            MessageUtil.sendMsg2Service(AngApplication.application, V2RayServiceManager.MSG_STATE_RESTART, "")
        }
    }
}
