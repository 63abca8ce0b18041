/*
 * Builds the about screen, where most rows open an external page through Utils.openUri. The
 * open-source licenses row instead shows an HTML page bundled in the app's assets, inside a
 * WebView placed in a dialog. The version line joins a fixed app version name with the core
 * version that V2RayNativeManager.getLibVersion() reports.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityAboutBinding
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.util.Utils

class AboutActivity : BaseActivity() {
    private val binding by lazy { ActivityAboutBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, showHomeAsUp = true, title = getString(R.string.title_about))
        binding.layoutSoureCcode.setOnClickListener {
            Utils.openUri(this, "https://github.com/example-user/v2rayNG")
        }
        binding.layoutFeedback.setOnClickListener {
            Utils.openUri(this, AppConfig.APP_ISSUES_URL)
        }
        binding.layoutTgChannel.setOnClickListener {
            Utils.openUri(this, "https://t.me/example_bot")
        }
        binding.layoutOssLicenses.setOnClickListener {
            // A new WebView is made on each tap and loads the license page from the assets folder;
            // the OK button only dismisses the dialog.
            val webView = WebView(this)
            webView.loadUrl("file:///android_asset/open_source_licenses.html")
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_oss_license))
                .setView(webView)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
        binding.layoutPrivacyPolicy.setOnClickListener {
            Utils.openUri(this, AppConfig.APP_PRIVACY_POLICY)
        }
        binding.layoutTermsOfUse.setOnClickListener {
            Utils.openUri(this, AppConfig.APP_TERMS_OF_USE)
        }

        val versionName = "v2.2.2"
        val coreVersion = V2RayNativeManager.getLibVersion()
        // Shown as the version name followed by the core version in parentheses.
        binding.tvVersion.text = "$versionName ($coreVersion)"
        binding.tvAppId.text = "com.example.app"
    }
}
