package com.belvetec.ang.util

import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * DNS resolver that keeps our own API hosts resolvable when the system DNS fails for them.
 *
 * For a host it doesn't manage a system-DNS failure simply rethrows the original
 * [UnknownHostException].
 *
 * Resolution order for managed hosts:
 *   1. system DNS
 *   2. DNS-over-HTTPS lookup
 *   3. the persisted last-known-good addresses
 *   4. built-in fallback addresses
 *
 * A fallback address is pinned onto a [java.net.InetAddress] whose hostname is exactly the
 * request host.
 */
class ResilientDns(
    private val system: Dns = Dns.SYSTEM,
    // host -> list of literal IPs learned out-of-band.
    private val dohLookup: (String) -> List<String> = Companion::dohResolve,
    private val store: Store = MmkvStore,
    // Defaults to [DEFAULT_FALLBACK_IPS].
    private val builtInFallbackIps: () -> List<String> = { DEFAULT_FALLBACK_IPS },
    private val managedHost: (String) -> Boolean = Companion::isOurHost,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val systemResult = try {
            val addresses = system.lookup(hostname)
            if (addresses.isNotEmpty()) {
                remember(hostname, addresses)
                // This returns from lookup itself, so a successful system answer never reaches the
                // fallback chain.
                return addresses
            }
            // An empty system answer is treated like a failure, and the exception is kept so it
            // can be rethrown if no fallback address works.
            UnknownHostException("No address associated with hostname: $hostname")
        } catch (e: UnknownHostException) {
            e
        }

        // Only intervene for hosts we control; otherwise surface the real resolution failure.
        if (!managedHost(hostname)) throw systemResult

        // The insertion-ordered set keeps the priority DoH, then remembered, then built-in, and
        // drops an address that appears in more than one source.
        val fallbackLiterals = linkedSetOf<String>()
        // An injected dohLookup may throw, so a failure here only skips this source.
        runCatching { fallbackLiterals += dohLookup(hostname) }
        fallbackLiterals += recall(hostname) // may be empty
        fallbackLiterals += builtInFallbackIps()

        val pinned = fallbackLiterals.mapNotNull { pin(hostname, it) }
        // If every candidate was malformed or none existed, the caller sees the original
        // system-DNS failure.
        if (pinned.isEmpty()) throw systemResult

        // A logging failure must never turn a usable fallback into a failed lookup.
        runCatching {
            Log.w(
                TAG,
                "System DNS failed for $hostname (${systemResult.message}); " +
                    "using ${pinned.size} fallback address(es)",
            )
        }
        return pinned
    }

    // Persists the system-resolved addresses of a managed host. Bounded + deduped write so the
    // store is only written when the value changes.
    private fun remember(hostname: String, addresses: List<InetAddress>) {
        if (!managedHost(hostname)) return
        val literals = addresses.mapNotNull { it.hostAddress }.take(MAX_REMEMBERED).joinToString(",")
        if (literals.isNotEmpty() && literals != store.read("$STORE_KEY_PREFIX$hostname")) {
            runCatching { store.write("$STORE_KEY_PREFIX$hostname", literals) }
        }
    }

    // The addresses last persisted by [remember] for this host.
    private fun recall(hostname: String): List<String> =
        runCatching { store.read("$STORE_KEY_PREFIX$hostname") }.getOrNull()
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    // Pin [literal] so OkHttp connects to the IP while TLS still validates against [hostname].
    private fun pin(hostname: String, literal: String): InetAddress? = try {
        val parsed = InetAddress.getByName(literal)
        // No DNS query is made here, because the IP bytes get the request hostname attached
        // directly.
        InetAddress.getByAddress(hostname, parsed.address)
    } catch (_: Exception) {
        null // skip a malformed fallback entry rather than crash the call
    }

    // Minimal settings storage for the last-known-good addresses.
    interface Store {
        fun read(key: String): String?
        fun write(key: String, value: String)
    }

    companion object {
        private const val TAG = "ResilientDns"
        private const val STORE_KEY_PREFIX = "dns_last_good_"
        // Cap the remembered list: a handful of A records is plenty for resilience and
        // keeps the stored value bounded even if a hostname ever resolves to many IPs.
        private const val MAX_REMEMBERED = 4
        // Domains (and their subdomains) handled by the fallback chain.
        private val OUR_DOMAINS = listOf("service.example", "service-alt.example")
        // Built-in fallback IPv4 addresses.
        val DEFAULT_FALLBACK_IPS = listOf("203.0.113.10")

        // Settings key holding remote fallback IPs, comma-separated.
        const val PREF_REMOTE_FALLBACK_IPS = "backend_fallback_ips"

        // DNS-over-HTTPS JSON endpoints queried by literal IP (no bootstrap DNS needed):
        // Cloudflare and dns.google answer `application/dns-json?name=host&type=A`.
        private val DOH_ENDPOINTS = listOf(
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/resolve",
        )

        // Shared resolver that also uses the remote fallback IPs from settings.
        val instance: ResilientDns by lazy {
            // The lambda runs on every fallback, so changed settings apply without a restart.
            // Remote IPs come before the defaults.
            ResilientDns(
                builtInFallbackIps = {
                    val remote = MmkvManager.decodeSettingsString(PREF_REMOTE_FALLBACK_IPS)
                        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                        .orEmpty()
                    (remote + DEFAULT_FALLBACK_IPS).distinct()
                },
            )
        }

        // Separate, short-timeout client for DOH queries.
        private val dohClient: OkHttpClient by lazy {
            // The call timeout caps each endpoint, so two failing endpoints add about seven
            // seconds before stored fallbacks are tried.
            OkHttpClient.Builder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .callTimeout(3500, TimeUnit.MILLISECONDS)
                .build()
        }

        private val MmkvStore = object : Store {
            override fun read(key: String): String? = MmkvManager.decodeSettingsString(key)
            override fun write(key: String, value: String) {
                MmkvManager.encodeSettings(key, value)
            }
        }

        fun isOurHost(host: String): Boolean {
            val h = host.lowercase()
            // The leading dot means "api.service.example" matches, but "myservice.example" does
            // not.
            if (OUR_DOMAINS.any { h == it || h.endsWith(".$it") }) return true

            // The host of `AppConfig.MOBILE_API_BASE_URL` is managed too; `runCatching` swallows a
            // malformed URL so it never breaks DNS.
            return runCatching { URI(AppConfig.MOBILE_API_BASE_URL).host }
                .getOrNull()
                ?.let { h == it.lowercase() }
                ?: false
        }

        private fun dohResolve(hostname: String): List<String> {
            for (endpoint in DOH_ENDPOINTS) {
                try {
                    // Only A records are requested, so DoH never yields IPv6 addresses.
                    val request = Request.Builder()
                        .url("$endpoint?name=$hostname&type=A")
                        .header("Accept", "application/dns-json")
                        .build()
                    dohClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use
                        val body = response.body?.string().orEmpty()
                        // The return@use exits this response only, and the loop moves on to the
                        // next endpoint.
                        val answers = JSONObject(body).optJSONArray("Answer") ?: return@use
                        val aRecords = (0 until answers.length())
                            .map { answers.getJSONObject(it) }
                            .filter { it.optInt("type") == 1 } // A records only
                            .map { it.optString("data") }
                            .filter { it.isNotBlank() }
                        // The first endpoint with usable A records wins, and use still closes the
                        // response.
                        if (aRecords.isNotEmpty()) return aRecords
                    }
                } catch (_: Exception) {
                    // try the next endpoint
                }
            }
            // An empty list is returned when every endpoint failed or had no A records.
            return emptyList()
        }
    }
}
