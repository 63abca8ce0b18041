/*
 * Builds the settings screen in code: two tappable rows and a switch in a padded vertical list
 * under the toolbar. Both rows go through choose, which shows a single-choice dialog, stores the
 * picked value under a preference key through MmkvManager, and then runs a follow-up: recreating
 * the activity for language, or SettingsManager.setNightMode for night mode. The switch stores its
 * own flag and calls SettingsChangeManager.makeRestartService on every change. showLanguagePicker
 * sits in the companion so another activity can open the same dialog.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SettingsManager
import com.google.android.material.materialswitch.MaterialSwitch

/** The settings the app reads: language, night mode and the per-app proxy. */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = resources.getDimensionPixelSize(R.dimen.brand_screen_horizontal_padding)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        list.addView(row(R.string.brand_settings_language) { showLanguagePicker(this) })
        list.addView(row(R.string.brand_settings_night_mode) {
            // The resource array and NIGHT_MODES are matched by position, so the array needs the
            // same order and no more entries than NIGHT_MODES has. setNightMode runs only after
            // the new value has been stored.
            choose(this, R.string.brand_settings_night_mode, resources.getStringArray(R.array.brand_settings_night_modes), NIGHT_MODES, SettingsManager.PREF_UI_MODE_NIGHT) {
                SettingsManager.setNightMode()
            }
        })
        list.addView(MaterialSwitch(this).apply {
            setText(R.string.brand_settings_per_app_proxy)
            // A flag that was never stored reads as off.
            isChecked = MmkvManager.decodeSettingsBool(PREF_PER_APP_PROXY, false)
            setOnCheckedChangeListener { _, checked ->
                MmkvManager.encodeSettings(PREF_PER_APP_PROXY, checked)
                // Every toggle calls this, including one that turns the switch back at once.
                SettingsChangeManager.makeRestartService()
            }
        })
        setContentViewWithToolbar(list, title = getString(R.string.brand_settings_title))
    }

    /**
     * The whole row is the click target; the text size is in sp.
     */
    private fun row(title: Int, onClick: () -> Unit) = TextView(this).apply {
        setText(title)
        textSize = 16f
        setPadding(0, 24, 0, 24)
        setOnClickListener { onClick() }
    }

    companion object {
        private const val PREF_PER_APP_PROXY = "pref_per_app_proxy"
        /**
         * Stored values, position for position with the names in showLanguagePicker; "auto" goes
         * with the system entry.
         */
        private val LANGUAGES = listOf("auto", "en", "ru")
        private val NIGHT_MODES = listOf("0", "1", "2")

        /** The language list, also opened from the main screen's drawer; the screen restarts in the new language. */
        fun showLanguagePicker(activity: Activity) {
            // Only the system entry is localised; the other names stay in their own language.
            val names = arrayOf(activity.getString(R.string.brand_settings_system), "English", "Русский")
            choose(activity, R.string.brand_settings_language, names, LANGUAGES, SettingsManager.PREF_LANGUAGE) { activity.recreate() }
        }

        private fun choose(activity: Activity, title: Int, names: Array<String>, values: List<String>, key: String, onChosen: () -> Unit) {
            // A missing or unknown stored value gives -1, which is coerced to 0. For example, with
            // nothing stored for night mode, the "0" entry is shown checked.
            val current = values.indexOf(MmkvManager.decodeSettingsString(key)).coerceAtLeast(0)
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(names, current) { dialog, which ->
                    dialog.dismiss()
                    // which indexes both names and values, so values must be at least as long as
                    // names.
                    MmkvManager.encodeSettings(key, values[which])
                    onChosen()
                }
                .show()
        }
    }
}
