/*
 * Connects the VPN toggle, the VPN service and the native core. startVServiceFromToggle launches
 * V2RayVpnService only when a stored server is selected, while stop and restart reach the service
 * as MessageUtil messages. startCoreLoop and stopCoreLoop drive V2RayNativeManager and publish the
 * outcome in a StateFlow for the screens. buildCoreConfig writes the core's JSON from a
 * ProfileItem, with outbound mapping each protocol, and hands it to ProbeChannels with the probe
 * outbounds.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.service.failover.ProbeChannels
import com.belvetec.ang.util.MessageUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Starts and stops the VPN service and the core, and tells the screens whether it runs. */
object V2RayServiceManager {
    /** Service messages (MessageUtil.sendMsg2Service). */
    const val MSG_STATE_STOP = 4
    /**
     * SettingsChangeManager sends MSG_STATE_RESTART after a settings change; SubscriptionUpdater
     * sends MSG_AUTO_SERVERS_UPDATED after an import.
     */
    const val MSG_STATE_RESTART = 7
    const val MSG_AUTO_SERVERS_UPDATED = 8

    /** The loopback port of the core's SOCKS inbound. */
    const val PREF_SOCKS_PORT = "pref_socks_port"
    /**
     * Stored as a Long setting and narrowed to Int by socksPort.
     */
    const val DEFAULT_SOCKS_PORT = 10808L

    /**
     * Written only inside the synchronized startCoreLoop and stopCoreLoop, and false until the
     * first start.
     */
    private val state = MutableStateFlow(false)

    /** True while the core runs; the main screen collects it to show connected or disconnected. */
    val runningState: StateFlow<Boolean> = state.asStateFlow()

    /**
     * Reads the core's own flag; SettingsChangeManager and SubscriptionUpdater use it to decide
     * whether a message to the service is worth sending.
     */
    fun isRunning(): Boolean = V2RayNativeManager.isCoreRunning()

    /** The core's observatory status JSON, or "" when it doesn't run. */
    fun coreOutboundHealth(): String = if (isRunning()) V2RayNativeManager.outboundStatus() else ""

    fun socksPort(): Int = MmkvManager.decodeSettingsLong(PREF_SOCKS_PORT, DEFAULT_SOCKS_PORT).toInt()

    /**
     * Starts the VPN service on the selected server; call after VpnService.prepare has been granted.
     * Returns false when no server is selected.
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        // A null selection becomes "", which decodeServerConfig answers with null, so no selection
        // and a guid without stored config both return false.
        val guid = MmkvManager.selectServer.orEmpty()
        if (MmkvManager.decodeServerConfig(guid) == null) return false
        // Android requires a service started this way to call startForeground shortly afterwards,
        // or it stops the app.
        ContextCompat.startForegroundService(context, Intent(context, V2RayVpnService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, MSG_STATE_STOP, "")
    }

    /** (Re)starts the core on [profile], with a probe channel for each of [probes] (candidate index to server). */
    @Synchronized
    fun startCoreLoop(profile: ProfileItem, probes: Map<Int, ProfileItem>): Boolean {
        // A running core is stopped first so the new config replaces the old one; the lock keeps
        // stopCoreLoop from interleaving with this.
        if (isRunning()) V2RayNativeManager.stopCore()
        val started = V2RayNativeManager.startCore(buildCoreConfig(profile, probes, socksPort()))
        // The state reads the core's flag after the attempt instead of trusting started.
        state.value = isRunning()
        return started
    }

    @Synchronized
    fun stopCoreLoop() {
        V2RayNativeManager.stopCore()
        state.value = false
    }

    /** The core's JSON config: SOCKS inbound on [socksPort], outbounds proxy, direct and block, and the probe channels. */
    fun buildCoreConfig(profile: ProfileItem, probes: Map<Int, ProfileItem>, socksPort: Int): String {
        // The SOCKS inbound listens only on loopback without auth, with UDP on and sniffing of
        // HTTP and TLS traffic.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(
                JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", socksPort)
                    .put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                    .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))
            ))
            .put("outbounds", JSONArray()
                .put(outbound(profile).put("tag", "proxy"))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()))
            // The proxy's downlink counter, read by the failover monitor.
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundDownlink", true)))
            .toString()
        // Each probe server becomes its own outbound JSON, keyed by candidate index, and is passed
        // with the SOCKS port to ProbeChannels.instrument.
        return ProbeChannels.instrument(config, probes.mapValues { outbound(it.value).toString() }, socksPort)
    }

    private fun outbound(p: ProfileItem): JSONObject {
        // A missing or non-numeric port becomes 0.
        val port = p.serverPort?.toIntOrNull() ?: 0
        val settings = when (p.configType) {
            EConfigType.VMESS, EConfigType.VLESS -> {
                val user = JSONObject().put("id", p.password.orEmpty())
                // Both take method: vmess as security with default auto, vless as encryption with
                // default none.
                if (p.configType == EConfigType.VMESS) user.put("security", p.method ?: "auto")
                else user.put("encryption", p.method ?: "none")
                JSONObject().put("vnext", JSONArray().put(
                    JSONObject().put("address", p.server).put("port", port).put("users", JSONArray().put(user))
                ))
            }
            EConfigType.TROJAN -> JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).put("password", p.password.orEmpty())
            ))
            EConfigType.SHADOWSOCKS -> JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port)
                    .put("method", p.method.orEmpty()).put("password", p.password.orEmpty())
            ))
            EConfigType.SOCKS -> JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", p.server).put("port", port).apply {
                    // Without a username no users array is written, so a password alone is left
                    // out.
                    if (!p.username.isNullOrEmpty()) {
                        put("users", JSONArray().put(JSONObject().put("user", p.username).put("pass", p.password.orEmpty())))
                    }
                }
            ))
        }
        val network = p.network ?: "tcp"
        val stream = JSONObject().put("network", network)
        val security = p.security.orEmpty()
        // Any other security value, blank included, leaves the stream without TLS settings.
        if (security == "tls" || security == "reality") {
            stream.put("security", security)
            // serverName prefers sni, then host, then the server address.
            val tls = JSONObject().put("serverName", p.sni ?: p.host ?: p.server)
            if (security == "reality") tls.put("publicKey", p.publicKey.orEmpty()).put("fingerprint", "chrome")
            // The settings key is built from the security name, giving tlsSettings or
            // realitySettings.
            stream.put("${security}Settings", tls)
        }
        // Only these networks get extra settings; tcp and any other name get just the network
        // field.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", p.path ?: "/")
                .put("headers", JSONObject().apply { p.host?.let { put("Host", it) } }))
            "httpupgrade", "xhttp" -> stream.put("${network}Settings", JSONObject().put("path", p.path ?: "/").put("host", p.host.orEmpty()))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", p.path.orEmpty()))
        }
        // The protocol comes from the enum name, so SHADOWSOCKS gives shadowsocks and SOCKS gives
        // socks.
        val protocol = p.configType.name.lowercase()
        return JSONObject().put("protocol", protocol).put("settings", settings).put("streamSettings", stream)
    }
}
