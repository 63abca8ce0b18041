// Stand-in for the Appodeal ad SDK (an ad service, not to be had here): no ads, just the callbacks in order.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.appodeal.ads.initializing.ApdInitializationCallback

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoClicked()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
}

object Appodeal {
    const val REWARDED_VIDEO = 128
    private val main = Handler(Looper.getMainLooper())
    private var callbacks: RewardedVideoCallbacks? = null
    private var initialized = false
    private var loaded = false

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) { this.callbacks = callbacks }

    fun initialize(activity: Activity, appKey: String, adTypes: Int, callback: ApdInitializationCallback) {
        main.post { initialized = true; callback.onInitializationFinished(null) }
    }

    fun isInitialized(adType: Int) = initialized
    fun isLoaded(adType: Int) = loaded
    fun isAutoCacheEnabled(adType: Int) = false
    fun getPredictedEcpm(adType: Int) = 0.0
    fun canShow(adType: Int, placement: String) = loaded
    fun setUserId(userId: String) {}

    fun cache(activity: Activity, adType: Int) {
        main.post { loaded = true; callbacks?.onRewardedVideoLoaded(false) }
    }

    fun show(activity: Activity, adType: Int, placement: String): Boolean {
        if (!loaded) return false
        loaded = false
        main.post {
            callbacks?.onRewardedVideoShown()
            callbacks?.onRewardedVideoFinished(1.0, "reward")
            callbacks?.onRewardedVideoClosed(true)
        }
        return true
    }
}
