// Stand-in for the Appodeal ad SDK's initialisation callback types (see ../Appodeal.kt).
package com.appodeal.ads.initializing

class ApdInitializationError(val message: String?)

interface ApdInitializationCallback {
    fun onInitializationFinished(errors: List<ApdInitializationError>?)
}
