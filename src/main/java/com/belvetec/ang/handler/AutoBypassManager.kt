/*
 * Keeps a per-app proxy selection in step with a list of package names, but only while
 * SettingsManager reports the Russian market locale. The list comes from a remote URL, else a
 * cached copy of an earlier response, else a bundled asset; remote and cached text may be a JSON
 * array, a JSON object or plain lines. State lives in MmkvManager settings: the selected set, a
 * managed set of packages this object added, and a user-disabled set that stops re-adding packages
 * the user turned off. Changes restart the service when V2RayServiceManager reports it stopped;
 * otherwise a pending flag is set so consumePendingRefreshIfSafe reruns the sync later.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.ResilientDns
import com.belvetec.ang.util.Utils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object AutoBypassManager {

    private const val AUTO_BYPASS_ASSET = "auto_bypass_packages.txt"
    private const val REMOTE_EVENT_TYPE = "auto_bypass_packages_updated"
    /**
     * Built on the first remote fetch; connect waits up to 8 s, reads and writes up to 10 s, and
     * the whole call is capped at 12 s.
     */
    private val remoteClient by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns.instance)
            .retryOnConnectionFailure(true)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * May run a synchronous HTTP call through loadManagedPackages, so it blocks the calling thread
     * for up to the client's 12-second call limit.
     */
    fun syncInstalledApps(
        context: Context,
        refreshRemote: Boolean = false
    ) {
        // Outside that locale, packages this object added earlier are taken out again and nothing
        // is fetched.
        if (!SettingsManager.isRussianMarketLocale()) {
            clearManagedBypass()
            return
        }
        val knownPackages = loadManagedPackages(context, refreshRemote)
        // An empty list from remote, cache and asset leaves all settings as they are.
        if (knownPackages.isEmpty()) return

        val installedPackages = context.packageManager.getInstalledPackages(0)
            .map { it.packageName }
            .toHashSet()
        val currentSelected = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toMutableSet()
            ?: mutableSetOf()
        val managedSet = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_managed_set")?.toMutableSet()
            ?: mutableSetOf()
        val disabledSet = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_user_disabled_set")?.toMutableSet()
            ?: mutableSetOf()
        // The user's own picks are whatever is selected but not in the managed set.
        val preserved = currentSelected.toMutableSet().apply { removeAll(managedSet) }
        val autoInstalled = knownPackages
            .filter { installedPackages.contains(it) }
            .filterNot { disabledSet.contains(it) }
            .toMutableSet()
        // Example: selected {a, m1}, managed {m1}, known {m1, m2}, only m2 installed, nothing
        // disabled: preserved {a}, autoInstalled {m2}, desired {a, m2}.
        val desiredSelected = preserved.toMutableSet().apply { addAll(autoInstalled) }

        // Skipping here avoids needless writes and a service restart when nothing changed; a
        // pending refresh is then done as well.
        if (currentSelected == desiredSelected && managedSet == autoInstalled) {
            MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", false)
            return
        }

        // Any write here switches per-app proxy on with the bypass flag, even if the user had it
        // off.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", desiredSelected)
        MmkvManager.encodeSettings("pref_auto_bypass_apps_managed_set", autoInstalled)
        // The disabled set is written back unchanged; only toggleUserSelection adds to or removes
        // from it.
        MmkvManager.encodeSettings("pref_auto_bypass_apps_user_disabled_set", disabledSet)
        MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", false)

        // While the service runs, the restart is deferred: the flag set here makes
        // consumePendingRefreshIfSafe rerun the sync with a remote refresh once it stops.
        if (V2RayServiceManager.isRunning()) {
            MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", true)
        } else {
            SettingsChangeManager.makeRestartService()
        }
    }

    /**
     * The pending flag is cleared before the empty check, so it is reset even when nothing was
     * managed.
     */
    private fun clearManagedBypass() {
        val managed = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_managed_set")
            ?.toMutableSet()
            ?: mutableSetOf()
        MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", false)
        if (managed.isEmpty()) return

        val currentSelected = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toMutableSet()
            ?: mutableSetOf()
        // Only managed packages are removed; user-chosen ones stay selected.
        val desiredSelected = currentSelected.toMutableSet().apply { removeAll(managed) }
        MmkvManager.encodeSettings("pref_per_app_proxy_set", desiredSelected)
        MmkvManager.encodeSettings("pref_auto_bypass_apps_managed_set", mutableSetOf<String>())

        // With nothing left selected, per-app proxy and the bypass flag are turned off.
        if (desiredSelected.isEmpty()) {
            MmkvManager.encodeSettings("pref_per_app_proxy", false)
            MmkvManager.encodeSettings("pref_bypass_apps", false)
        }

        if (V2RayServiceManager.isRunning()) {
            MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", true)
        } else {
            SettingsChangeManager.makeRestartService()
        }
    }

    fun isRemoteEventType(eventType: String?): Boolean {
        // Surrounding whitespace is ignored; a null event type becomes an empty string and never
        // matches.
        return eventType?.trim().orEmpty() == REMOTE_EVENT_TYPE
    }

    fun markRemoteRefreshPending() {
        MmkvManager.encodeSettings("pref_auto_bypass_remote_refresh_pending", true)
    }

    /**
     * Returns true only when it ran a sync, which needs the flag set and the service stopped; the
     * sync clears the flag again.
     */
    fun consumePendingRefreshIfSafe(context: Context): Boolean {
        if (!MmkvManager.decodeSettingsBool("pref_auto_bypass_remote_refresh_pending", false)) {
            return false
        }
        if (V2RayServiceManager.isRunning()) {
            return false
        }
        syncInstalledApps(context, refreshRemote = true)
        return true
    }

    fun isManaged(packageName: String): Boolean {
        val managed = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_managed_set").orEmpty()
        return managed.contains(packageName)
    }

    /**
     * Always enables per-app proxy and restarts the service, whether or not it is running.
     */
    fun toggleUserSelection(packageName: String, selected: Boolean) {
        val currentSelected = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toMutableSet()
            ?: mutableSetOf()
        val managed = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_managed_set")?.toMutableSet()
            ?: mutableSetOf()
        val disabled = MmkvManager.decodeSettingsStringSet("pref_auto_bypass_apps_user_disabled_set")?.toMutableSet()
            ?: mutableSetOf()

        if (selected) {
            currentSelected.add(packageName)
            disabled.remove(packageName)
        } else {
            currentSelected.remove(packageName)
            // Deselecting a managed package moves it to the disabled set so later syncs do not add
            // it back; deselecting an unmanaged one only drops it from the selection.
            if (managed.contains(packageName)) {
                disabled.add(packageName)
                managed.remove(packageName)
            }
        }

        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", currentSelected)
        MmkvManager.encodeSettings("pref_auto_bypass_apps_managed_set", managed)
        MmkvManager.encodeSettings("pref_auto_bypass_apps_user_disabled_set", disabled)
        SettingsChangeManager.makeRestartService()
    }

    /**
     * One package per line; blank lines and lines starting with # are skipped.
     */
    private fun loadCuratedPackages(context: Context): Set<String> {
        return Utils.readTextFromAssets(context, AUTO_BYPASS_ASSET)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toSet()
    }

    private fun loadManagedPackages(
        context: Context,
        refreshRemote: Boolean
    ): Set<String> {
        // Order of sources: remote (which itself falls back to the cache), then the cache, then
        // the bundled asset.
        val remotePackages = fetchRemotePackagesIfNeeded(context, refreshRemote)
        if (remotePackages.isNotEmpty()) return remotePackages

        val cachedRaw = MmkvManager.decodeSettingsString("pref_auto_bypass_remote_packages_cache").orEmpty()
        val cachedPackages = parsePackages(cachedRaw)
        if (cachedPackages.isNotEmpty()) return cachedPackages

        return loadCuratedPackages(context)
    }

    private fun fetchRemotePackagesIfNeeded(
        context: Context,
        refreshRemote: Boolean
    ): Set<String> {
        val now = System.currentTimeMillis()
        writeDebug("fetch:start refreshRemote=$refreshRemote", now)
        val lastFetchAt = MmkvManager.decodeSettingsLong("pref_auto_bypass_remote_packages_fetch_at", 0L)
        val cachedRaw = MmkvManager.decodeSettingsString("pref_auto_bypass_remote_packages_cache").orEmpty()
        val cachedPackages = parsePackages(cachedRaw)

        val lastVersionCode = MmkvManager.decodeSettingsLong("pref_auto_bypass_remote_sync_app_version", 0L)
        val currentVersionCode = getCurrentAppVersionCode(context)
        // A version code of 0 from a failed lookup never counts as a change; with nothing stored
        // yet, lastVersionCode is 0, so the first real version counts as changed.
        val versionChanged = currentVersionCode > 0L && currentVersionCode != lastVersionCode

        // Cache counts as fresh for 6 hours
        if (cachedPackages.isNotEmpty() && (now - lastFetchAt) < 21_600_000L && !versionChanged && !refreshRemote) {
            writeDebug("fetch:cache_fresh_return version=$currentVersionCode synced=$lastVersionCode size=${cachedPackages.size}", now)
            return cachedPackages
        }

        // Reaching here means the cache is older than 6 hours, yet it is still returned; the
        // network is used only on refreshRemote, an app version change or an empty cache.
        if (!refreshRemote && cachedPackages.isNotEmpty() && !versionChanged) {
            writeDebug("fetch:cache_return version=$currentVersionCode synced=$lastVersionCode size=${cachedPackages.size}", now)
            return cachedPackages
        }

        // Any exception, such as a timeout or DNS failure, yields the cached packages.
        return runCatching {
            writeDebug("fetch:remote_request version=$currentVersionCode synced=$lastVersionCode cached=${cachedPackages.size}", now)
            val request = Request.Builder()
                .url(AppConfig.MOBILE_AUTO_BYPASS_PACKAGES_URL)
                .get()
                .build()

            remoteClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    writeDebug("fetch:http_${response.code} version=$currentVersionCode", now)
                    return@use cachedPackages
                }

                val raw = response.body?.string().orEmpty()
                val remotePackages = parsePackages(raw)
                // Only a reply that parses to at least one package is stored. The raw text is
                // cached and parsed again on each read, and the stored version code stops
                // refetching until the app version changes.
                if (remotePackages.isNotEmpty()) {
                    MmkvManager.encodeSettings("pref_auto_bypass_remote_packages_cache", raw)
                    MmkvManager.encodeSettings("pref_auto_bypass_remote_packages_fetch_at", now)
                    MmkvManager.encodeSettings("pref_auto_bypass_remote_sync_app_version", currentVersionCode)
                    extractRemoteVersion(raw)?.let { MmkvManager.encodeSettings("pref_auto_bypass_remote_version", it) }
                    writeDebug("fetch:remote_success version=$currentVersionCode size=${remotePackages.size}", now)
                    remotePackages
                } else {
                    writeDebug("fetch:remote_empty version=$currentVersionCode", now)
                    cachedPackages
                }
            }
        }.getOrElse {
            writeDebug("fetch:remote_error ${it.javaClass.simpleName}", now)
            cachedPackages
        }
    }

    /**
     * Tries "version", then "revision", then data.version; org.json optString gives an empty
     * string for a missing key, so each blank falls to the next. Non-object or malformed text
     * returns null.
     */
    private fun extractRemoteVersion(raw: String): String? {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("{")) return null
        return runCatching {
            val root = JSONObject(trimmed)
            root.optString("version")
                .ifBlank { root.optString("revision") }
                .ifBlank { root.optJSONObject("data")?.optString("version").orEmpty() }
                .trim()
                .takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Accepts a JSON array, an object holding "packages", "apps" or data.packages, or plain lines.
     * Example: {"data":{"packages":["x"]}} gives {x}.
     */
    private fun parsePackages(raw: String): Set<String> {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return emptySet()

        // The returns inside this inline lambda leave parsePackages itself; a parse error or an
        // object without those keys falls through to line parsing.
        runCatching {
            if (trimmed.startsWith("[")) {
                return toPackageSet(JSONArray(trimmed))
            }
            if (trimmed.startsWith("{")) {
                val root = JSONObject(trimmed)
                root.optJSONArray("packages")?.let { return toPackageSet(it) }
                root.optJSONArray("apps")?.let { return toPackageSet(it) }
                root.optJSONObject("data")?.optJSONArray("packages")?.let { return toPackageSet(it) }
            }
        }

        return trimmed.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toSet()
    }

    private fun toPackageSet(jsonArray: JSONArray): Set<String> {
        // A linked set keeps the list order and drops duplicates.
        val result = linkedSetOf<String>()
        for (index in 0 until jsonArray.length()) {
            // Strings and objects are read; other item types such as numbers or nested arrays are
            // skipped.
            val item = jsonArray.opt(index)
            when (item) {
                is String -> item.trim().takeIf { it.isNotEmpty() }?.let(result::add)
                is JSONObject -> {
                    // Takes package_name, then packageName, then id; an object with all three
                    // blank adds nothing.
                    item.optString("package_name")
                        .ifBlank { item.optString("packageName") }
                        .ifBlank { item.optString("id") }
                        .trim()
                        .takeIf { it.isNotEmpty() }
                        ?.let(result::add)
                }
            }
        }
        return result
    }

    /**
     * Uses longVersionCode from API 28 on; any failure returns 0, which turns off version-change
     * detection.
     */
    private fun getCurrentAppVersionCode(context: Context): Long {
        return runCatching {
            @Suppress("DEPRECATION")
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkgInfo.longVersionCode
            } else {
                pkgInfo.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }

    /**
     * Only the latest reason is kept, cut to 200 characters, with its time; each call overwrites
     * both.
     */
    private fun writeDebug(reason: String, now: Long = System.currentTimeMillis()) {
        MmkvManager.encodeSettings("pref_auto_bypass_remote_debug_reason", reason.take(200))
        MmkvManager.encodeSettings("pref_auto_bypass_remote_debug_at", now)
    }
}
