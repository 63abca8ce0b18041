/*
 * Rewarded-ad callbacks; implementers must handle load failure, close and reward.
 */
package com.belvetec.ang.handler

interface AppodealRewardCallbacks {
    fun onAdLoaded() {}
    fun onAdShown() {}
    fun onAdFailedToLoad()
    fun onAdClosed()
    fun onRewarded()
}
