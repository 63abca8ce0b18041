/*
 * Sets up the toolbar and ties each of four cards to a platform path segment. A tap opens
 * MOBILE_API_BASE_URL/download/<segment> through Utils.openUri, so the TV card opens the
 * android-tv page.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityDownloadBinding
import com.belvetec.ang.util.Utils

/** The app for other platforms: each card opens that platform's download page on the site. */
class DownloadActivity : BaseActivity() {
    private val binding by lazy { ActivityDownloadBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, title = getString(R.string.brand_download_title))
        // Adding a platform needs both a card in the layout and an entry here.
        mapOf(
            binding.btnDownloadAndroid to "android",
            binding.btnDownloadIos to "ios",
            binding.btnDownloadTv to "android-tv",
            binding.btnDownloadWindows to "windows",
        ).forEach { (card, platform) ->
            card.setOnClickListener { Utils.openUri(this, "${AppConfig.MOBILE_API_BASE_URL}/download/$platform") }
        }
    }
}
