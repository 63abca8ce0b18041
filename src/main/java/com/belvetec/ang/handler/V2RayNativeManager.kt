package com.belvetec.ang.handler

import proxycore.ProxyCore

/** The native proxy core: one instance for the app, started with a JSON config. */
object V2RayNativeManager {
    private val core = ProxyCore()

    fun getLibVersion(): String = ProxyCore.version()

    /** False when the core refuses the config. */
    fun startCore(config: String): Boolean = runCatching { core.start(config) }.isSuccess

    fun stopCore() = core.stop()

    fun isCoreRunning(): Boolean = core.isRunning

    fun outboundStatus(): String = core.outboundStatus()

    /** Bytes received through the outbound [tag] since the previous call. */
    fun queryDownlink(tag: String): Long = core.queryDownlink(tag)
}
