// Stand-in for the Appodeal SDK's ActivityProvider that the leftover q.kt names (the SDK is not served).
package com.appodeal.ads.modules.common.internal.context

interface ActivityProvider {
    interface LifecycleCallback
}
