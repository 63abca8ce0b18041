package com.belvetec.ang.service.failover

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Current link type of the device. */
object NetworkInfoUtil {
    const val NONE = "offline"

    /**
     * The order matters: a network with several transports reports the first match, so WiFi wins
     * over Ethernet and Ethernet over cellular.
     */
    fun typeOf(caps: NetworkCapabilities): String = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
        else -> "other"
    }

    fun currentType(context: Context): String {
        // Without a connectivity service the device is reported as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NONE
        return try {
            // The uplink is an internet-bearing network WITHOUT the VPN transport.
            // Always-on VPNs (e.g. 1.1.1.1 / Warp) add a VPN transport on top — that is not
            // the link we report. Prefer WiFi > Ethernet > anything else among real uplinks.
            val types = cm.allNetworks.mapNotNull { n ->
                val c = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
                if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                typeOf(c)
            }
            // Several uplinks can exist at once; WiFi is preferred, then Ethernet, then the first
            // one in allNetworks order.
            types.firstOrNull { it == "wifi" }
                ?: types.firstOrNull { it == "wired" }
                ?: types.firstOrNull()
                ?: NONE
        } catch (_: Throwable) {
            // Any failure while querying networks is reported as offline instead of being thrown.
            NONE
        }
    }
}
