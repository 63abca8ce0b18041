/*
 * Turns share links into ProfileItem records and writes them into MmkvManager's server list. A
 * subscription update fetches the URL with an OkHttp client that resolves through ResilientDns,
 * decodes the body as plain lines or base64, parses each line with parseShareLink and hands the
 * results to importBatchConfig, which reuses guids by remarks and deletes the subscription's
 * servers that are gone. updateConfigViaSubAll repeats this for every stored subscription and sums
 * the counts. fetch blocks on the network, so Android refuses these update calls on the main
 * thread.
 */
package com.belvetec.ang.handler

import android.util.Base64
import android.util.Log
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.util.ResilientDns
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Imports share links and subscription content into the server list. */
object AngConfigManager {
    private const val TAG = "AngConfigManager"

    /** Counts of one update: servers imported, and subscriptions updated, failed and skipped. */
    data class SubscriptionUpdateResult(
        val configCount: Int = 0,
        val successCount: Int = 0,
        val failureCount: Int = 0,
        val skipCount: Int = 0,
    )

    /**
     * Built on first use and shared by all fetches; the 20-second call timeout caps the whole
     * request, including the 10-second connect and 15-second read limits.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns.instance)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Imports the share links in [content] (plain lines or base64 of them) as servers of
     * subscription [subid]. Without [append] they replace that subscription's servers; a server
     * whose remarks stay the same keeps its guid, so a selection on it survives. Nothing is replaced
     * when no link is recognised. Returns the number of servers imported and of lines that were no
     * server.
     */
    fun importBatchConfig(content: String?, subid: String, append: Boolean): Pair<Int, Int> {
        // A null content is treated as empty, which gives no lines and returns 0 to 0.
        val text = decodeContent(content.orEmpty())
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // A line that is no link or whose parsing throws, such as a vmess body that is not JSON,
        // is counted among the non-server lines and does not stop the import.
        val profiles = lines.mapNotNull { line ->
            runCatching { parseShareLink(line) }.getOrNull()?.copy(subscriptionId = subid)
        }
        // Returning here leaves the stored servers untouched, so an empty or unreadable fetch does
        // not wipe a subscription.
        if (profiles.isEmpty()) return 0 to lines.size

        // Maps remarks to guid for this subscription's stored servers; with append the map starts
        // empty, so every profile gets a new guid and nothing is removed.
        val previous = if (append) mutableMapOf() else MmkvManager.decodeAllServerList()
            .mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.takeIf { it.subscriptionId == subid }?.let { it.remarks to guid } }
            .toMap(mutableMapOf())
        val kept = HashSet<String>()
        for (profile in profiles) {
            // remove hands out each remarks match once, so two new profiles with equal remarks
            // can't share a guid. Example: stored A to g1, new lines A and A give g1 and then a
            // fresh guid.
            val guid = previous.remove(profile.remarks)?.takeIf { it !in kept } ?: ""
            // encodeServerConfig returns the guid it used, reused or fresh, so kept ends up
            // holding every guid written by this import.
            kept.add(MmkvManager.encodeServerConfig(guid, profile))
        }
        // After the loop, previous holds only stored servers whose remarks no new profile claimed;
        // deleting them also clears a selection that pointed at one.
        previous.values.filter { it !in kept }.forEach { MmkvManager.removeServer(it) }
        // Example: 5 non-empty lines with 3 recognised links return 3 to 2.
        return profiles.size to lines.size - profiles.size
    }

    /** Fetches the subscription's URL and imports its content in place of its servers. */
    fun updateConfigViaSub(subscription: SubscriptionCache): SubscriptionUpdateResult {
        val item = subscription.subscription
        // A disabled subscription or one without URL is neither fetched nor changed and counts as
        // skipped.
        if (!item.enabled || item.url.isBlank()) return SubscriptionUpdateResult(skipCount = 1)
        // A network error, timeout or non-successful status ends as null here after a warning log.
        val content = runCatching { fetch(item.url) }
            .onFailure { Log.w(TAG, "Subscription ${subscription.guid} not fetched: ${it.message}") }
            .getOrNull()
        // Zero imported servers, from a failed fetch or from content with no recognised link,
        // counts as a failure and leaves the stored servers as they were.
        val count = content?.let { importBatchConfig(it, subscription.guid, false).first } ?: 0
        return if (count > 0) {
            SubscriptionUpdateResult(configCount = count, successCount = 1)
        } else {
            SubscriptionUpdateResult(failureCount = 1)
        }
    }

    /**
     * Updates the subscriptions one after another on the calling thread and adds their counts
     * field by field; with no subscriptions every count is zero.
     */
    fun updateConfigViaSubAll(): SubscriptionUpdateResult =
        MmkvManager.decodeSubscriptions().map { updateConfigViaSub(it) }
            .fold(SubscriptionUpdateResult()) { sum, r ->
                SubscriptionUpdateResult(
                    sum.configCount + r.configCount,
                    sum.successCount + r.successCount,
                    sum.failureCount + r.failureCount,
                    sum.skipCount + r.skipCount,
                )
            }

    /**
     * A non-successful status becomes an IllegalStateException carrying the code, which
     * updateConfigViaSub catches and logs.
     */
    private fun fetch(url: String): String {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // use closes the response after the body is read, and also when error throws.
            return response.body.string()
        }
    }

    /** Content without any share link is taken as base64 of the links. */
    private fun decodeContent(content: String): String {
        val trimmed = content.trim()
        // Any "://" marks plain links, so base64 is not tried; text that does not decode is
        // returned as is and later yields no servers.
        if (trimmed.contains("://")) return trimmed
        return base64(trimmed) ?: trimmed
    }

    private fun base64(text: String): String? {
        // Whitespace and trailing padding are dropped so that wrapped or padded input decodes
        // under NO_PADDING.
        val clean = text.replace(Regex("\\s"), "").trimEnd('=')
        if (clean.isEmpty()) return null
        // The standard alphabet is tried before the URL-safe one; the first decode that does not
        // throw returns from base64 directly through the inline lambda.
        for (flags in intArrayOf(Base64.NO_WRAP or Base64.NO_PADDING, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)) {
            runCatching { return String(Base64.decode(clean, flags), Charsets.UTF_8) }
        }
        return null
    }

    /**
     * A literal plus is escaped first so URLDecoder keeps it instead of turning it into a space,
     * since base64 user parts can contain '+'.
     */
    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    /** One share link as a server, or null when its scheme is not one of EConfigType's. */
    internal fun parseShareLink(link: String): ProfileItem? {
        // A link without "://" gets an empty scheme and so returns null from the when below.
        val scheme = link.substringBefore("://", "").lowercase()
        val rest = link.substringAfter("://")
        if (scheme == "vmess") return parseVmess(rest)
        val type = when (scheme) {
            "vless" -> EConfigType.VLESS
            "trojan" -> EConfigType.TROJAN
            "ss" -> EConfigType.SHADOWSOCKS
            "socks", "socks5" -> EConfigType.SOCKS
            else -> return null
        }
        // The part after '#' is the display name; when it is empty, remarks falls back to the host
        // below.
        val remarks = decode(rest.substringAfter('#', "")).trim()
        val withoutFragment = rest.substringBefore('#')
        // Pairs without '=' are ignored, and for a repeated key the last value wins.
        val query = withoutFragment.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        var authority = withoutFragment.substringBefore('?').trimEnd('/')
        // Old shadowsocks and socks links hold "user:pass@host:port" in base64.
        if (!authority.contains('@')) base64(authority)?.takeIf { it.contains('@') }?.let { authority = it }
        // Splitting at the last '@' keeps any '@' inside the user part in it.
        var userInfo = if (authority.contains('@')) decode(authority.substringBeforeLast('@')) else ""
        val hostPort = authority.substringAfterLast('@')
        // Bracketed IPv6 hosts lose their brackets, otherwise the host is everything before the
        // last ':'. Example: [::1]:443 gives ::1 and 443; a host without ':' leaves a non-numeric
        // port and the link is rejected.
        val server = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']') else hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':').takeIf { it.toIntOrNull() != null } ?: return null
        if (server.isBlank()) return null
        if ((type == EConfigType.SHADOWSOCKS || type == EConfigType.SOCKS) && !userInfo.contains(':')) {
            userInfo = base64(userInfo) ?: userInfo
        }
        // Shadowsocks and socks split the user part into cipher or username before ':' and
        // password after; the other types take it whole as id or password and reject a link
        // without one.
        val (user, secret) = when (type) {
            EConfigType.SHADOWSOCKS, EConfigType.SOCKS ->
                userInfo.substringBefore(':').ifEmpty { null } to userInfo.substringAfter(':', "").ifEmpty { null }
            else -> null to userInfo.ifEmpty { return null }
        }
        // A blank or missing type means tcp; the network also chooses whether path comes from
        // serviceName (grpc) or path.
        val network = query["type"]?.ifBlank { null } ?: "tcp"
        // Trojan defaults to tls when the link names no security, sni falls back to peer, and
        // method holds the shadowsocks cipher or else the query's encryption.
        return ProfileItem(
            configType = type,
            remarks = remarks.ifEmpty { server },
            server = server,
            serverPort = port,
            network = network,
            security = query["security"] ?: if (type == EConfigType.TROJAN) "tls" else null,
            host = query["host"],
            path = if (network == "grpc") query["serviceName"] else query["path"],
            sni = query["sni"] ?: query["peer"],
            publicKey = query["pbk"],
            username = if (type == EConfigType.SOCKS) user else null,
            method = if (type == EConfigType.SHADOWSOCKS) user else query["encryption"],
            password = secret,
        )
    }

    private fun parseVmess(body: String): ProfileItem? {
        // Only the part before '#' is taken as base64 JSON; JSONObject throws on other text, which
        // importBatchConfig counts as a non-server line.
        val json = JSONObject(base64(body.substringBefore('#')) ?: return null)
        // optString gives "" for absent keys, so ifBlank rejects a link whose host, port or id is
        // absent or empty.
        val server = json.optString("add").ifBlank { return null }
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = json.optString("ps").ifBlank { server },
            server = server,
            serverPort = json.optString("port").ifBlank { return null },
            network = json.optString("net").ifBlank { "tcp" },
            security = json.optString("tls").ifBlank { null },
            host = json.optString("host").ifBlank { null },
            path = json.optString("path").ifBlank { null },
            sni = json.optString("sni").ifBlank { null },
            method = json.optString("scy").ifBlank { "auto" },
            password = json.optString("id").ifBlank { return null },
        )
    }
}
