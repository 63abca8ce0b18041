/*
 * Records app events as JSON objects and keeps them in a persistent MMKV queue that is uploaded in
 * batches to the backend. track and flushAsync hand their work to a background coroutine scope.
 * track passes each event through shouldTrack's per-session, per-day and duplicate limits, then
 * buildEvent assembles the payload, enqueue appends it and flush tries an upload. flush runs under
 * a mutex, keeps a minimum interval and an exponential retry delay stored in MMKV, and removes
 * sent events by id. Queue rewrites happen in synchronized methods on the object, so concurrent
 * coroutines do not overwrite each other's changes.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.tencent.mmkv.MMKV
import com.belvetec.ang.auth.BackendAuthManager
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client funnel and operational events, queued in MMKV and uploaded in batches.
 *
 * - tokens, private keys, configs, subscription URLs and cookies are filtered from attrs and messages;
 * - a batch holds at most 50 events and 64 KB;
 * - the queue is bounded and rejected batches are deleted so they cannot loop forever.
 */
object OnboardingAnalyticsManager {
    /**
     * Holds the whole queue as one JSON array string, rewritten on every enqueue and removal.
     */
    private const val PREF_QUEUE = "pref_onboarding_analytics_queue"
    private const val PREF_LAST_UPLOAD_AT = "pref_onboarding_analytics_last_upload_at"
    private const val PREF_RETRY_COUNT = "pref_onboarding_analytics_retry_count"
    /**
     * Epoch milliseconds before which non-forced flushes return early; 0 means no backoff is
     * active.
     */
    private const val PREF_NEXT_RETRY_AT = "pref_onboarding_analytics_next_retry_at"
    /**
     * Followed by the user part and key id, so each user and key pair gets its own one-time flag.
     */
    private const val PREF_FIRST_BYTE_PREFIX = "pref_onboarding_first_byte_"
    /**
     * Also serves as the daily cap on operational events and the size at which the throttle map is
     * cleared.
     */
    private const val MAX_QUEUE_SIZE = 200
    private const val MAX_EVENTS_PER_SESSION = 50
    private const val MAX_BATCH_EVENTS = 50
    private const val MAX_BATCH_BYTES = 64 * 1024
    private const val MIN_BATCH_INTERVAL_MS = 30_000L
    private const val BASE_BACKOFF_MS = 30_000L
    private const val MAX_BACKOFF_MS = 15 * 60_000L
    private const val DUPLICATE_THROTTLE_MS = 30_000L
    private const val BOOTSTRAP_FAILED_THROTTLE_MS = 5 * 60_000L

    /**
     * A separate MMKV instance holds the queue, the upload timing and the per-day and first-byte
     * flags, so they survive process restarts.
     */
    private val storage by lazy { MMKV.mmkvWithID("ANALYTICS_QUEUE", MMKV.SINGLE_PROCESS_MODE) }
    /**
     * SupervisorJob keeps one failed launch from cancelling the other pending track or flush jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes flush so two coroutines cannot send the same head of the queue at the same time.
     */
    private val uploadMutex = Mutex()

    /**
     * These in-memory counters and sets reset only when the process restarts, which defines a
     * session here.
     */
    private var sessionEventCount = 0
    private val sessionKeyVisible = mutableSetOf<String>()
    private val sessionPermissionDenied = mutableSetOf<String>()
    private val lastThrottledEvents = mutableMapOf<String, Long>()

    fun track(
        context: Context,
        eventType: String,
        sourceScreen: String? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
        bytesRx: Long = 0,
        bytesTx: Long = 0,
        keyId: String? = null,
        attrs: JSONObject? = null,
    ) {
        // Only the application context is captured, so the coroutine does not hold on to an
        // Activity.
        val appContext = context.applicationContext
        scope.launch {
            // Any exception from filtering, building, storing or uploading is swallowed, so
            // callers never see analytics failures.
            runCatching {
                if (!shouldTrack(eventType, sourceScreen, errorCode, errorMessage, keyId)) return@launch
                val event = buildEvent(appContext, eventType, sourceScreen, errorCode, errorMessage, bytesRx, bytesTx, keyId, attrs)
                enqueue(event)
                flush(appContext, force = false)
            }
        }
    }

    fun flushAsync(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        scope.launch {
            runCatching { flush(appContext, force) }
        }
    }

    fun trackFirstByteIfNeeded(context: Context, keyId: String?, bytesRx: Long, bytesTx: Long) {
        val normalizedKeyId = keyId?.takeIf { it.isNotBlank() } ?: return
        // With no bootstrap or user id, the flag key falls back to the anonymous user part.
        val webUserId = runCatching { BackendAuthManager.readBootstrap()?.user?.webUserId }.getOrNull()
        val userPart = webUserId?.toString() ?: "anonymous"
        val key = "$PREF_FIRST_BYTE_PREFIX${userPart}_$normalizedKeyId"
        if (storage.decodeBool(key, false)) return
        // The flag is set before tracking, so even if shouldTrack drops the event, this key and
        // user pair is not reported again.
        storage.encode(key, true)
        track(context, "first_byte_received", sourceScreen = "vpn", bytesRx = bytesRx, bytesTx = bytesTx, keyId = normalizedKeyId)
    }

    /**
     * Synchronized on the object because the session sets, counter and throttle map are mutated
     * from concurrent IO coroutines.
     */
    @Synchronized
    private fun shouldTrack(eventType: String, sourceScreen: String?, errorCode: String?, errorMessage: String?, keyId: String?): Boolean {
        val operational = eventType == "node_probe_result" ||
            eventType == "core_recheck_requested" ||
            eventType.startsWith("bonus_ad_") ||
            eventType.startsWith("bonus_credit_")
        if (operational) {
            // Integer division by a day in milliseconds gives the UTC day number; a new day resets
            // the stored count.
            val today = System.currentTimeMillis() / 86_400_000L
            if (storage.decodeLong("operational_day", -1L) != today) {
                storage.encode("operational_day", today)
                storage.encode("operational_count", 0)
            }
            val count = storage.decodeInt("operational_count", 0)
            // At most 200 operational events pass per UTC day, counted in MMKV so restarts do not
            // reset the limit; they do not count against the 50-event session cap.
            if (count >= MAX_QUEUE_SIZE) return false
            storage.encode("operational_count", count + 1)
        } else if (sessionEventCount >= MAX_EVENTS_PER_SESSION) {
            return false
        }
        // Falls back to the selected key, so a key_visible event without an explicit key id is
        // deduplicated against that key.
        val effectiveKeyId = keyId?.takeIf { it.isNotBlank() } ?: BackendAuthManager.getSelectedKeyId().orEmpty()
        // add returns false when the key was already seen this session, so each key is reported
        // visible once; a blank key is never deduplicated.
        if (eventType == "key_visible" && effectiveKeyId.isNotBlank() && !sessionKeyVisible.add(effectiveKeyId)) return false
        // One permission-denied event per source screen per session, with a null screen treated as
        // empty.
        if (eventType == "vpn_permission_denied" && !sessionPermissionDenied.add(sourceScreen.orEmpty())) return false

        val errCat = normalizeErrorCategory(errorCode, errorMessage)
        val throttleWindowMs = when (eventType) {
            "vpn_connect_failed",
            "profile_import_failed",
            "profile_import_empty",
            "connection_string_import_empty",
            "subscription_import_failed_fallback",
            "vpn_connecting" -> DUPLICATE_THROTTLE_MS
            "bootstrap_failed" -> BOOTSTRAP_FAILED_THROTTLE_MS
            else -> 0L
        }
        if (throttleWindowMs > 0) {
            // The fingerprint uses the raw message cut to 80 characters, so the same failure with
            // a different long tail still counts as a duplicate.
            val fingerprint = listOf(eventType, sourceScreen.orEmpty(), errorCode.orEmpty(), errCat, errorMessage.orEmpty().take(80)).joinToString("|")
            val now = System.currentTimeMillis()
            val previous = lastThrottledEvents[fingerprint] ?: 0L
            // For example, two vpn_connect_failed events with the same fingerprint 10 s apart: the
            // second is dropped because 10 000 < 30 000.
            if (previous > 0 && now - previous < throttleWindowMs) return false
            // Clearing the whole map, rather than evicting one entry, bounds memory at 200
            // fingerprints and forgets every active window.
            if (lastThrottledEvents.size >= MAX_QUEUE_SIZE) lastThrottledEvents.clear()
            lastThrottledEvents[fingerprint] = now
        }
        // Only events that pass every check count toward the session cap.
        if (!operational) sessionEventCount += 1
        return true
    }

    private fun buildEvent(
        context: Context,
        eventType: String,
        sourceScreen: String?,
        errorCode: String?,
        errorMessage: String?,
        bytesRx: Long,
        bytesTx: Long,
        keyId: String?,
        extraAttrs: JSONObject?,
    ): JSONObject {
        val bootstrap = runCatching { BackendAuthManager.readBootstrap() }.getOrNull()
        val user = bootstrap?.user
        val effectiveKeyId = keyId?.takeIf { it.isNotBlank() } ?: BackendAuthManager.getSelectedKeyId()
        val safeErrorCode = errorCode.orEmpty().take(80)
        val safeErrorMessage = sanitizeMessage(errorMessage)
        val attrs = JSONObject()
        if (bytesRx > 0) attrs.put("bytes_rx", bytesRx)
        if (bytesTx > 0) attrs.put("bytes_tx", bytesTx)
        attrs.put("keys_count", bootstrap?.keys?.size ?: 0)
        attrs.put("subscriptions_count", bootstrap?.subscriptions?.size ?: 0)
        // Reads the server list through MmkvManager; any failure is recorded as zero servers.
        attrs.put("server_guid_count", runCatching { MmkvManager.decodeAllServerList().size }.getOrDefault(0))
        extraAttrs?.keys()?.forEach { key ->
            val value = extraAttrs.opt(key)
            // Caller attrs are added after the counts, so a permitted key such as keys_count
            // replaces the computed value.
            if (isAllowedAttr(key, value)) attrs.put(key, value)
        }
        return JSONObject().apply {
            put("event_id", UUID.randomUUID().toString())
            put("event_type", eventType)
            // ISO-8601 text that readQueue parses back to drop events older than seven days.
            put("ts", Instant.now().toString())
            put("install_instance_id", BackendAuthManager.getInstallInstanceId())
            user?.webUserId?.let { put("web_user_id", it) }
            effectiveKeyId?.takeIf { it.isNotBlank() }?.let { put("key_id", it) }
            put("app_version_name", "2.2.2")
            put("app_version_code", 6000825)
            // Blank manufacturer or model parts are skipped so the field has no stray spaces.
            put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" "))
            put("android_sdk", Build.VERSION.SDK_INT)
            put("is_tv", context.packageManager.hasSystemFeature("android.software.leanback"))
            val networkType = resolveNetworkType(context)
            put("network_type", networkType)
            if (networkType == "mobile") {
                // Carrier code and country, only on mobile networks.
                runCatching {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
                    // Written into attrs after attrs was put below; the same object is later
                    // placed on the event, so these values are included.
                    attrs.put("operator_code", tm.networkOperator.take(8))
                    attrs.put("network_country", tm.networkCountryIso.take(2))
                }
            }
            put("source_screen", sourceScreen.orEmpty())
            if (safeErrorCode.isNotBlank()) put("error_code", safeErrorCode)
            if (safeErrorMessage.isNotBlank()) put("error_message", safeErrorMessage)
            // error_category is derived from the kept errorCode/errorMessage.
            val errCat = normalizeErrorCategory(safeErrorCode, safeErrorMessage)
            if (errCat.isNotBlank()) put("error_category", errCat)
            put("attrs", attrs)
        }
    }

    @Synchronized
    private fun enqueue(event: JSONObject) {
        // readQueue has already removed stale and unparseable events, so each enqueue also prunes
        // them.
        val queue = readQueue()
        queue.put(event)
        val trimmed = JSONArray()
        // Keeps only the newest 200 entries: with 200 stored plus one new, start is 1 and the
        // oldest is dropped.
        val start = (queue.length() - MAX_QUEUE_SIZE).coerceAtLeast(0)
        for (i in start until queue.length()) trimmed.put(queue.getJSONObject(i))
        storage.encode(PREF_QUEUE, trimmed.toString())
    }

    private suspend fun flush(context: Context, force: Boolean): Unit = uploadMutex.withLock {
        // Non-forced uploads wait for a network, including the VPN case where no underlying
        // network is found.
        if (!force && resolveNetworkType(context) == "unknown") return
        val now = System.currentTimeMillis()
        val retryAt = storage.decodeLong(PREF_NEXT_RETRY_AT, 0L)
        if (!force && retryAt > 0L && now < retryAt) return
        val lastUploadAt = storage.decodeLong(PREF_LAST_UPLOAD_AT, 0L)
        // force skips the network, backoff and interval checks, but an empty queue still returns.
        if (!force && lastUploadAt > 0L && now - lastUploadAt < MIN_BATCH_INTERVAL_MS) return
        val queue = readQueue()
        if (queue.length() == 0) return
        // Include events from the oldest on until the 64 KB cap.
        val batchCount = resolveBatchCount(queue)
        // Zero happens when the oldest event alone exceeds the byte cap; nothing is sent then.
        if (batchCount <= 0) return
        val batch = JSONArray()
        for (i in 0 until batchCount) batch.put(queue.getJSONObject(i))
        // Stored before the request, so failed attempts also start the 30-second interval.
        storage.encode(PREF_LAST_UPLOAD_AT, now)
        val status = BackendAuthManager.submitClientEvents(batch)
        when {
            status in 200..299 -> {
                // Removal matches by event id, not position, because enqueue may have trimmed or
                // appended entries while the request was in flight.
                removeUploaded(batchCount, queue)
                storage.encode(PREF_RETRY_COUNT, 0L)
                storage.encode(PREF_NEXT_RETRY_AT, 0L)
            }
            status == 400 || status == 413 || status == 422 -> {
                // Rejected batches are dropped instead of being retried.
                removeUploaded(batchCount, queue)
                storage.encode(PREF_RETRY_COUNT, 0L)
                storage.encode(PREF_NEXT_RETRY_AT, 0L)
            }
            else -> {
                // Any other status, including non-HTTP results, increments the retry count and
                // sets the next allowed time.
                val retry = storage.decodeLong(PREF_RETRY_COUNT, 0L) + 1
                // The shift is capped at 5: retry 1 waits 60 s, retry 2 120 s, retry 4 480 s, and
                // retry 5 or more gives 960 s, capped to 900 s.
                val delay = (BASE_BACKOFF_MS * (1L shl retry.toInt().coerceAtMost(5))).coerceAtMost(MAX_BACKOFF_MS)
                storage.encode(PREF_RETRY_COUNT, retry)
                storage.encode(PREF_NEXT_RETRY_AT, now + delay)
            }
        }
    }

    /**
     * Grows the batch one event at a time from the head of the queue and keeps the largest prefix
     * whose serialized size fits.
     */
    private fun resolveBatchCount(queue: JSONArray): Int {
        val max = minOf(queue.length(), MAX_BATCH_EVENTS)
        var allowed = 0
        for (i in 0 until max) {
            val trial = JSONArray()
            for (j in 0..i) trial.put(queue.getJSONObject(j))
            // Measures the prefix wrapped as {"ok":true,"events":[...]} in UTF-8 bytes, so the
            // wrapper's overhead counts against the 64 KB.
            val bytes = JSONObject().put("ok", true).put("events", trial).toString().toByteArray(Charsets.UTF_8).size
            // Stops at the first prefix over the cap, so events after it are never checked even if
            // they are small.
            if (bytes > MAX_BATCH_BYTES) break
            allowed = i + 1
        }
        return allowed
    }

    @Synchronized
    private fun removeUploaded(count: Int, originalQueue: JSONArray) {
        // The ids come from the snapshot that was sent, so events added after that snapshot are
        // kept.
        val uploadedIds = (0 until count).map { originalQueue.getJSONObject(it).optString("event_id") }.toSet()
        val current = readQueue()
        val updated = JSONArray()
        for (i in 0 until current.length()) {
            val event = current.getJSONObject(i)
            if (event.optString("event_id") !in uploadedIds) updated.put(event)
        }
        storage.encode(PREF_QUEUE, updated.toString())
    }

    private fun readQueue(): JSONArray {
        val raw = storage.decodeString(PREF_QUEUE).orEmpty()
        // A missing or corrupt stored string yields an empty queue instead of an exception.
        val parsed = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val cleaned = JSONArray()
        val staleCutoff = Instant.now().minusSeconds(7L * 24 * 3600)
        for (i in 0 until parsed.length()) {
            val event = parsed.optJSONObject(i) ?: continue
            // Entries that are not objects or have no parseable ts are dropped from the returned
            // queue.
            val createdAt = runCatching { Instant.parse(event.optString("ts")) }.getOrNull() ?: continue
            if (createdAt.isAfter(staleCutoff)) cleaned.put(event)
        }
        return cleaned
    }

    private fun sanitizeMessage(value: String?): String {
        val text = value.orEmpty()
        if (text.isBlank()) return ""
        // Redaction runs before truncation, so a secret cut at 240 characters has already been
        // replaced.
        return text
            .replace(Regex("(?i)bearer\\s+[a-z0-9._~+/=-]+"), "bearer [redacted]")
            .replace(Regex("(?i)\\b(vless|vmess|trojan|ss|socks5?)://\\S+"), "$1://[redacted]")
            .replace(Regex("(?i)(access_token|refresh_token|id_token|authorization|subscription_url|connection_string|privatekey|password)=([^\\s&]+)"), "$1=[redacted]")
            .take(240)
    }

    private fun isAllowedAttr(key: String, value: Any?): Boolean {
        // Null values pass the check and are put as they are.
        if (value == null || value === JSONObject.NULL) return true
        val lower = key.lowercase()
        // Key checks use substrings, so a key such as "config_name" or "session_token_age" is
        // rejected too.
        if (lower.contains("token") || lower.contains("secret") || lower.contains("subscription_url") ||
            lower.contains("connection_string") || lower.contains("config") || lower.contains("cookie")) {
            return false
        }
        // Only string values are checked for sensitive content; numbers and booleans always pass
        // once the key is accepted.
        return value !is String || !looksSensitive(value)
    }

    private fun looksSensitive(value: String): Boolean {
        val lower = value.trim().lowercase()
        return lower.startsWith("vless://") || lower.startsWith("vmess://") || lower.startsWith("trojan://") ||
            lower.contains("privatekey=") || lower.contains("password=") || lower.contains("subscription_url")
    }

    private val ERROR_CATEGORIES = setOf(
        "permission_denied", "profile_import_error", "profile_import_empty",
        "subscription_import_failed", "connection_string_import_empty", "no_server", "vpn_service_error",
        "core_start_error", "core_config_failed", "core_receiver_failed", "core_loop_failed",
        "core_not_running", "core_start_completion_failed",
        "timeout", "auth_expired", "network_error", "server_error", "unknown"
    )

    /**
     * Maps a code and message to one of ERROR_CATEGORIES, or to an empty string when both inputs
     * are blank.
     */
    private fun normalizeErrorCategory(errorCode: String?, errorMessage: String?): String {
        val code = errorCode.orEmpty()
        val msg = errorMessage.orEmpty()
        // If already a canonical category, keep it.
        if (code in ERROR_CATEGORIES) return code
        // The first matching branch wins, so the order matters: "subscription_timeout" becomes
        // subscription_import_failed, not timeout.
        return when {
            code.contains("401") || code.contains("auth", true) -> "auth_expired"
            code.contains("permission", true) || msg.contains("permission", true) -> "permission_denied"
            code.contains("subscription", true) || msg.contains("subscription", true) -> "subscription_import_failed"
            code.contains("connection_string", true) || msg.contains("connection string", true) -> "connection_string_import_empty"
            code.contains("import", true) || msg.contains("import", true) -> "profile_import_error"
            code.contains("server", true) || msg.contains("no server", true) -> "no_server"
            code.contains("core", true) || msg.contains("core", true) -> "core_start_error"
            code.contains("timeout", true) || msg.contains("timeout", true) || msg.contains("timed out", true) -> "timeout"
            code.contains("network", true) || msg.contains("network", true) || msg.contains("internet", true) -> "network_error"
            // Reached only when no keyword matched, so a bare code such as "503" becomes
            // server_error.
            code.startsWith("5") -> "server_error"
            code.isBlank() && msg.isBlank() -> ""
            else -> "unknown"
        }
    }

    private fun resolveNetworkType(context: Context): String {
        return try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        val activeNetwork = manager.activeNetwork ?: return "unknown"
        // var because the capabilities can be swapped below for those of the underlying network.
        var caps = manager.getNetworkCapabilities(activeNetwork) ?: return "unknown"
        // When the active network is the VPN tunnel, use the first non-VPN network
        // with internet access to tell the real transport.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // Takes the first network in the list that is not a VPN and has internet, with no
            // further ranking.
            val underlying = manager.allNetworks
                .mapNotNull { manager.getNetworkCapabilities(it) }
                .firstOrNull { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            if (underlying != null) {
                caps = underlying
            } else {
                return "unknown"
            }
        }
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "unknown"
        }
        } catch (_: RuntimeException) {
            // Connectivity service errors count as an unknown network.
            "unknown"
        }
    }
}
