// Stand-in for the Appodeal SDK's activity lifecycle tracker that the leftover q.kt names (the SDK is not served).
package com.appodeal.ads.context

import com.appodeal.ads.modules.common.internal.context.ActivityProvider

object g {
    private val callbacks = mutableListOf<ActivityProvider.LifecycleCallback>()

    fun a(lifecycleCallback: ActivityProvider.LifecycleCallback) {
        callbacks += lifecycleCallback
    }
}
