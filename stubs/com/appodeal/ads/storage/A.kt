// Stand-in for the Appodeal SDK's storage object that the leftover q.kt names (the SDK is not served).
package com.appodeal.ads.storage

object A
