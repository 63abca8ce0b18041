package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

object SettingsManager {
    /** Language tag of the app's language; blank or "auto" follows the system. */
    const val PREF_LANGUAGE = "pref_language"

    /** "1" light, "2" dark; anything else follows the system. */
    const val PREF_UI_MODE_NIGHT = "pref_ui_mode_night"

    private var appContext: Context? = null

    fun initApp(context: Context) {
        appContext = context.applicationContext
    }

    fun setNightMode() {
        AppCompatDelegate.setDefaultNightMode(
            when (MmkvManager.decodeSettingsString(PREF_UI_MODE_NIGHT)) {
                "1" -> AppCompatDelegate.MODE_NIGHT_NO
                "2" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /** The locale chosen in the app's settings, else the system's. */
    fun getLocale(): Locale {
        val tag = MmkvManager.decodeSettingsString(PREF_LANGUAGE).orEmpty()
        if (tag.isBlank() || tag == "auto") {
            return Resources.getSystem().configuration.locales.get(0) ?: Locale.getDefault()
        }
        return Locale.forLanguageTag(tag)
    }

    /** True when the app speaks Russian, the locale's region is Russia or the SIM is Russian. */
    fun isRussianMarketLocale(): Boolean {
        val locale = getLocale()
        if (locale.language == "ru" || locale.country.equals("RU", ignoreCase = true)) return true
        val telephony = appContext?.getSystemService(TelephonyManager::class.java) ?: return false
        return runCatching { telephony.simCountryIso.equals("ru", ignoreCase = true) }.getOrDefault(false)
    }
}
