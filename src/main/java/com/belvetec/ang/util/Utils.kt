package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.InternalWebActivity
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object Utils {
    private const val TAG = "Utils"
    private const val PREF_HWID = "pref_remnawave_hwid"

    /** The asset's text, or "" when it can't be read. */
    fun readTextFromAssets(context: Context, fileName: String): String =
        runCatching { context.assets.open(fileName).bufferedReader().use { it.readText() } }
            .onFailure { Log.w(TAG, "Asset $fileName not readable", it) }
            .getOrDefault("")

    /**
     * Opens [uri] in the app that handles it (an intent:// link as the intent it names, as a browser
     * opens one: browsable, with no component or selector); false when it is blank or nothing opened it.
     */
    fun openUri(context: Context, uri: String?): Boolean {
        if (uri.isNullOrBlank()) return false
        return runCatching {
            val intent = if (uri.startsWith("intent://")) {
                Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setComponent(null).also { it.selector = null }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w(TAG, "Can't open $uri", it) }.isSuccess
    }

    /**
     * Shows a page the backend sent as HTML (a form that carries the session on to the site) in the
     * app's web screen, as a data: URL: an outside browser can't be handed a file of this app.
     */
    fun openHtmlBridge(context: Context, html: String) {
        val dataUrl = "data:text/html;charset=utf-8;base64," +
            Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        context.startActivity(InternalWebActivity.newUrlIntent(context, "", dataUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Opens the site profile in the app's web screen: signed in with [login] and [password] when both
     * are known, else through a web session made from the app's own session.
     */
    fun openAutoLoginProfile(context: Context, login: String?, password: String?) {
        val title = context.getString(R.string.brand_profile_title)
        val next = Uri.parse(AppConfig.MOBILE_SITE_PROFILE_URL).path.orEmpty()
        val intent = if (login.isNullOrBlank() || password.isNullOrBlank()) {
            InternalWebActivity.newAuthenticatedPathIntent(context, title, next)
        } else {
            val body = "login=${urlEncode(login)}&password=${urlEncode(password)}&next=${urlEncode(next)}"
            InternalWebActivity.newPostIntent(context, title, AppConfig.MOBILE_LOGIN_URL, body)
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun getDarkModeStatus(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Date and time of [epochMs] in the device's locale, e.g. "05.03.2026 14:07". */
    fun formatTimestamp(epochMs: Long): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(epochMs))

    /**
     * The device id the backend counts devices by: ANDROID_ID, else a random id made once and
     * stored, so it stays the same for this install.
     */
    fun getRemnawaveHwid(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!androidId.isNullOrBlank()) return androidId
        MmkvManager.decodeSettingsString(PREF_HWID)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = UUID.randomUUID().toString().replace("-", "")
        MmkvManager.encodeSettings(PREF_HWID, created)
        return created
    }

    /** "Manufacturer Model", without the manufacturer twice when the model already starts with it. */
    fun getDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return if (manufacturer.isEmpty() || model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim()
        }
    }
}
