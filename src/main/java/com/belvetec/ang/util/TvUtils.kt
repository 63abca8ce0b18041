/*
 * Decides whether the app is running on a television-style device, first from the UI mode and then
 * from declared system features.
 */
package com.belvetec.ang.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvUtils {

    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        // Reached only when the UI mode is not television. Any device without a touchscreen
        // feature also counts as a TV.
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            || pm.hasSystemFeature("amazon.hardware.fire_tv")
            || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
}
