/*
 * Offers two buttons. One fetches the bot username from the backend's login config and opens its
 * t.me link in a coroutine tied to this activity. The other opens BonusActivity.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivityFreeVpnGuideBinding
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch

/** Ways to keep access without paying: the Telegram bot, or days bought with bonuses. */
class FreeVpnGuideActivity : BaseActivity() {
    private val binding by lazy { ActivityFreeVpnGuideBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, title = getString(R.string.brand_free_guide_title))
        binding.btnOpenBot.setOnClickListener {
            lifecycleScope.launch {
                val bot = runCatching { BackendAuthManager.getLoginPublicConfig(true).telegramBotUsername }.getOrNull()
                // A failed lookup, a blank username, or openUri returning false all lead to the
                // same open-page error toast.
                if (bot.isNullOrBlank() || !Utils.openUri(this@FreeVpnGuideActivity, "https://t.me/$bot")) {
                    toastResolvedError(IllegalStateException(getString(R.string.err_open_page_failed)))
                }
            }
        }
        binding.btnSpendBonus.setOnClickListener { startActivity(Intent(this, BonusActivity::class.java)) }
    }
}
