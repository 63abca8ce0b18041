// Stand-in for the Appodeal ad SDK (an ad service, not to be had here): no ads, just the callbacks in order and the reward callback to the backend.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.appodeal.ads.initializing.ApdInitializationCallback
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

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
    private const val REWARD_AMOUNT = 1.0
    private val main = Handler(Looper.getMainLooper())
    private var callbacks: RewardedVideoCallbacks? = null
    private var initialized = false
    private var loaded = false
    private var userId: String? = null

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) { this.callbacks = callbacks }

    fun initialize(activity: Activity, appKey: String, adTypes: Int, callback: ApdInitializationCallback) {
        main.post { initialized = true; callback.onInitializationFinished(null) }
    }

    fun isInitialized(adType: Int) = initialized
    fun isLoaded(adType: Int) = loaded
    fun isAutoCacheEnabled(adType: Int) = false
    fun getPredictedEcpm(adType: Int) = 0.0
    fun canShow(adType: Int, placement: String) = loaded
    fun setUserId(userId: String) { this.userId = userId }

    fun cache(activity: Activity, adType: Int) {
        main.post { loaded = true; callbacks?.onRewardedVideoLoaded(false) }
    }

    fun show(activity: Activity, adType: Int, placement: String): Boolean {
        if (!loaded) return false
        loaded = false
        val user = userId
        thread {
            // The network's server tells the app's backend of the reward (the callback URL set on the network's
            // side: the backend that ang.backend.url names), then the video closes, watched to the end.
            val backend = System.getProperty("ang.backend.url")
            if (backend != null && user != null) runCatching {
                URL("$backend/api/ads/reward?user_id=${URLEncoder.encode(user, "UTF-8")}&amount=$REWARD_AMOUNT").openStream().close()
            }
            main.post {
                callbacks?.onRewardedVideoShown()
                callbacks?.onRewardedVideoFinished(REWARD_AMOUNT, "bonus")
                callbacks?.onRewardedVideoClosed(true)
            }
        }
        return true
    }
}
