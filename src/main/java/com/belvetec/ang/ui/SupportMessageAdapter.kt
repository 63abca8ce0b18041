/*
 * Shows support chat messages as bubbles, placing and colouring each by whether its sender is
 * "user", and loads any image attachment in the background. The adapter keeps one list, which
 * submit replaces in full, and one coroutine scope on the main dispatcher that all view holders
 * share; release cancels that scope and every load running in it. Each holder fetches attachment
 * bytes on the IO dispatcher with its own OkHttp client, decodes them and sets the bitmap on the
 * main thread. The attachment URL is stored as the image view's tag, so a result that arrives
 * after the row was rebound is dropped.
 */
package com.belvetec.ang.ui

import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.auth.SupportMessage
import com.belvetec.ang.databinding.ItemSupportMessageBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.ResilientDns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class SupportMessageAdapter(
    private val onImageClick: (String) -> Unit = {},
) : RecyclerView.Adapter<SupportMessageAdapter.SupportMessageViewHolder>() {
    // Read by position in onBindViewHolder, so change it only through submit, which notifies the
    // view.
    private val items = mutableListOf<SupportMessage>()
    // SupervisorJob keeps one failed image load from cancelling the other holders' loads.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The whole list is swapped and notifyDataSetChanged rebinds every visible row, even rows
    // whose message did not change.
    fun submit(messages: List<SupportMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    // A cancelled scope never starts new coroutines, so any row bound after this call shows no
    // attachment image.
    fun release() = scope.cancel()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportMessageViewHolder {
        val binding = ItemSupportMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SupportMessageViewHolder(binding, scope, onImageClick)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SupportMessageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class SupportMessageViewHolder(
        val binding: ItemSupportMessageBinding,
        private val scope: CoroutineScope,
        private val onImageClick: (String) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The load for the message now bound; it is cancelled on each rebind.
         */
        private var loadJob: Job? = null
        private val client =
            OkHttpClient
                .Builder()
                .dns(ResilientDns.instance)
                .build()

        fun bind(item: SupportMessage) {
            val context = binding.root.context
            // The match ignores case: "User" and "USER" both align to the end, and every other
            // sender aligns to the start.
            val isUser = item.sender.equals("user", ignoreCase = true)
            // The cast needs the card's parent to be a FrameLayout; assigning layoutParams back
            // makes the new gravity take effect.
            val frameParams = binding.cardBubble.layoutParams as FrameLayout.LayoutParams
            frameParams.gravity = if (isUser) Gravity.END else Gravity.START
            binding.cardBubble.layoutParams = frameParams
            binding.cardBubble.setCardBackgroundColor(
                ContextCompat.getColor(context, if (isUser) R.color.brand_blue else R.color.brand_surface_alt),
            )
            // Blank text hides the text view, as for a message that is only an image.
            binding.tvContent.visibility = if (item.content.isNotBlank()) View.VISIBLE else View.GONE
            binding.tvContent.text = item.content
            binding.tvContent.setTextColor(
                ContextCompat.getColor(context, if (isUser) android.R.color.white else R.color.brand_text),
            )
            binding.tvTime.text = item.createdAt.orEmpty()
            binding.tvTime.setTextColor(
                ContextCompat.getColor(context, if (isUser) android.R.color.white else R.color.brand_text_muted),
            )

            // A blank URL counts as no attachment, the same as null.
            val attachment = item.mediaUrl?.takeIf { it.isNotBlank() }
            binding.ivAttachment.visibility = if (attachment != null) View.VISIBLE else View.GONE
            // The image, tag and listener are cleared first, so a recycled row keeps nothing from
            // its previous message.
            binding.ivAttachment.setImageDrawable(null)
            binding.ivAttachment.tag = attachment
            binding.ivAttachment.setOnClickListener(null)
            loadJob?.cancel()

            if (attachment != null) {
                binding.ivAttachment.setOnClickListener { onImageClick(attachment) }
                loadJob =
                    scope.launch(Dispatchers.IO) {
                        val bytes = fetchBytes(attachment)
                        // decodeByteArray yields null for bytes that are not an image, and the
                        // view then stays empty.
                        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        if (bitmap != null) {
                            launch(Dispatchers.Main) {
                                // The holder may have been rebound to another message meanwhile
                                if (binding.ivAttachment.tag == attachment) {
                                    binding.ivAttachment.setImageBitmap(bitmap)
                                }
                            }
                        }
                    }
            }
        }

        /**
         * Returns null when there is no access token, for a URL OkHttp can't fetch (content or
         * file), on a non-2xx response, or on any exception thrown inside runCatching.
         */
        private fun fetchBytes(rawUrl: String): ByteArray? {
            // Without a stored token nothing is fetched, even for URLs outside the API origin.
            val token = MmkvManager.decodeSettingsString("pref_auth_access_token").orEmpty()
            if (token.isBlank()) return null
            // Normalising first means the origin check below sees the final absolute URL.
            val url = normalizeImageUrl(rawUrl)
            val installId = MmkvManager.decodeSettingsString("pref_install_attribution_instance_id").orEmpty()
            val request = runCatching {
                Request.Builder()
                    .url(url)
                    .get()
                    .apply {
                        // The token and install id go only to the API's own origin; an image on
                        // any other host is requested without them.
                        if (isApiOrigin(url)) {
                            header("Authorization", "Bearer $token")
                            header("X-VPNDone-Install-ID", installId)
                        }
                    }
                    .build()
            }.getOrNull() ?: return null
            return runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return null
                    response.body?.bytes()
                }
            }.getOrNull()
        }

        private fun isApiOrigin(url: String): Boolean {
            val target = url.toHttpUrlOrNull() ?: return false
            // If the base URL does not parse, no URL counts as the API, and no credentials are
            // sent.
            val base = AppConfig.MOBILE_API_BASE_URL.toHttpUrlOrNull() ?: return false
            return target.scheme == base.scheme && target.host.equals(base.host, true) && target.port == base.port
        }

        // Relative paths are resolved against the mobile API base URL
        private fun normalizeImageUrl(raw: String): String {
            if (raw.startsWith("http://", true) || raw.startsWith("https://", true) ||
                raw.startsWith("content://", true) || raw.startsWith("file://", true)
            ) return raw
            // For example, "media/a.png" becomes the base with its trailing slashes trimmed, plus
            // "/media/a.png", so the join never has a doubled or missing slash.
            val leading = if (raw.startsWith('/')) raw else "/$raw"
            return AppConfig.MOBILE_API_BASE_URL.trimEnd('/') + leading
        }
    }
}
