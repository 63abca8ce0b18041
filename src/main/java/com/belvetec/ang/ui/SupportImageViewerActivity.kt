/*
 * Shows one image downloaded from the URL in the intent extra. onCreate parses the URL and builds
 * an OkHttp request. It adds the bearer token and install id headers only when the URL's scheme,
 * host (ignoring case) and port equal those of MOBILE_API_BASE_URL. The download runs on the IO
 * dispatcher inside lifecycleScope. Back on the main thread, the spinner is hidden and the bytes
 * are decoded. newIntent sets the extra this screen reads.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.databinding.ActivitySupportImageViewerBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.ResilientDns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** A support attachment full screen; the session's headers go only to the backend's origin. */
class SupportImageViewerActivity : BaseActivity() {
    private val binding by lazy { ActivitySupportImageViewerBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.btnClose.setOnClickListener { finish() }
        // A missing URL, or one toHttpUrlOrNull rejects (it takes only http and https), ends the
        // screen before any request.
        val url = intent.getStringExtra(EXTRA_IMAGE_URL)?.toHttpUrlOrNull() ?: return finish()
        val base = AppConfig.MOBILE_API_BASE_URL.toHttpUrlOrNull()
        val request = Request.Builder().url(url).apply {
            // An image on the backend's host but over http, or on another port, is fetched with no
            // headers.
            if (base != null && url.scheme == base.scheme && url.host.equals(base.host, true) && url.port == base.port) {
                // Because of orEmpty, both headers are sent even when nothing is stored, with
                // empty values.
                header("Authorization", "Bearer ${MmkvManager.decodeSettingsString("pref_auth_access_token").orEmpty()}")
                header("X-VPNDone-Install-ID", MmkvManager.decodeSettingsString("pref_install_attribution_instance_id").orEmpty())
            }
        }.build()
        // lifecycleScope cancels this when the activity is destroyed, so the result never reaches
        // a dead view.
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // Any exception or non-2xx status becomes null; the spinner still hides and the
                // image stays empty.
                runCatching {
                    OkHttpClient.Builder().dns(ResilientDns.instance).build().newCall(request).execute()
                        .use { if (it.isSuccessful) it.body.bytes() else null }
                }.getOrNull()
            }
            binding.progressImage.isVisible = false
            // decodeByteArray returns null for bytes that aren't an image, which leaves the view
            // blank.
            bytes?.let { binding.ivImage.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        }
    }

    companion object {
        private const val EXTRA_IMAGE_URL = "extra_image_url"

        fun newIntent(context: Context, imageUrl: String): Intent =
            Intent(context, SupportImageViewerActivity::class.java).putExtra(EXTRA_IMAGE_URL, imageUrl)
    }
}
