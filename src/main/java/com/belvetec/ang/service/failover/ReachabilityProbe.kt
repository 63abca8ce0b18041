package com.belvetec.ang.service.failover

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Whether the active server and the phone's own internet answer, and the phone's public address. */
object ReachabilityProbe {
    /** Answers 204 with an empty body. */
    private const val CHECK_URL = "http://connectivitycheck.gstatic.com/generate_204"
    /** Answers the caller's public address as plain text. */
    private const val PUBLIC_IP_URL = "https://api.ipify.org"
    private const val TIMEOUT_MS = 4_000L

    private val direct by lazy {
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /** The check through the core's SOCKS inbound: a SOCKS5 handshake, a connect to the check host and its answer. */
    suspend fun serverAlive(socksPort: Int): Boolean =
        check(direct.newBuilder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).build())

    suspend fun directInternetAlive(): Boolean = check(direct)

    /** Null when the address can't be had, e.g. offline. */
    suspend fun publicIp(): String? = withContext(Dispatchers.IO) {
        runCatching {
            direct.newCall(Request.Builder().url(PUBLIC_IP_URL).build()).execute().use { response ->
                response.body.string().trim().takeIf { response.isSuccessful && it.matches(Regex("[0-9a-fA-F:.]{2,45}")) }
            }
        }.getOrNull()
    }

    private suspend fun check(client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(CHECK_URL).build()).execute().use { it.code == 204 }
        }.getOrDefault(false)
    }
}
