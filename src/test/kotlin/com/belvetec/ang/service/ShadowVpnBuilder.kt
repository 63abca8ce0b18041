/*
 * A Robolectric shadow for VpnService.Builder. Address and route calls return the real builder
 * unchanged, so chained calls keep working. Allowed and disallowed apps are appended to shared
 * companion lists that tests read and clear. establish returns a read-only descriptor on a new
 * temp file in place of a tunnel.
 */
package com.belvetec.ang.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** VpnService.Builder on the JVM, where the real one can't reach the device's network stack: it records the apps it is given. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY)

    companion object {
        // The lists are shared by every builder in the JVM and are never cleared here, so a test
        // clears them before it checks.
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
    }
}
