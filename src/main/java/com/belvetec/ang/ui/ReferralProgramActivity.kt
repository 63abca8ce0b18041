/*
 * Shows the referral program screen. Each time the screen resumes, it gets the backend bootstrap
 * data, reusing the cached copy when it already holds a referral program and needs no refresh, and
 * refreshing it otherwise. The result is bound into either a disabled card or the enabled layout,
 * which shows reward text and the invite link. The copy and share buttons are wired to that link
 * on every bind. Loading is shown before the fetch and hidden on failure or after a successful
 * bind.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileBootstrap
import com.belvetec.ang.databinding.ActivityReferralProgramBinding
import com.belvetec.ang.extension.toast
import kotlinx.coroutines.launch

class ReferralProgramActivity : BaseActivity() {
    private val binding by lazy { ActivityReferralProgramBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.brand_referral_menu))
    }

    /**
     * Reloading here rather than in onCreate means the data is fetched again whenever the screen
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        loadReferralProgram()
    }

    private fun loadReferralProgram() {
        showLoading()
        lifecycleScope.launch {
            // runCatching routes any exception from reading or refreshing into onFailure, where
            // the error is shown to the user.
            runCatching {
                val bootstrap = BackendAuthManager.readBootstrap()
                // A refresh happens when nothing is cached, when the cached bootstrap has no
                // referral program, or when the manager reports the data as stale for referral
                // use.
                if (bootstrap?.referralProgram == null ||
                    BackendAuthManager.shouldRefreshBootstrap(requireReferralProgram = true)) {
                    BackendAuthManager.refreshBootstrap()
                } else {
                    bootstrap
                }
            }.onFailure { error ->
                hideLoading()
                toastResolvedError(error)
            }.onSuccess { bootstrap ->
                if (bootstrap == null) return@onSuccess
                bindReferralProgram(bootstrap)
                hideLoading()
            }
        }
    }

    private fun bindReferralProgram(bootstrap: MobileBootstrap) {
        val program = bootstrap.referralProgram
        val playStoreUrl = program?.playStoreUrl?.trim().orEmpty()
        // The program counts as enabled only when it is flagged enabled and its trimmed link is
        // non-blank. For example, enabled with a link of "  " shows the link-missing message.
        val isEnabled = program?.enabled == true && playStoreUrl.isNotBlank()

        binding.cardReferralDisabled.visibility = if (isEnabled) View.GONE else View.VISIBLE
        binding.layoutReferralEnabled.visibility = if (isEnabled) View.VISIBLE else View.GONE
        if (!isEnabled) {
            // Program enabled but without a link means the link is missing
            binding.tvReferralDisabledMessage.text = if (program != null && program.enabled) {
                getString(R.string.brand_referral_link_missing)
            } else {
                getString(R.string.brand_referral_disabled_message)
            }
            return
        }

        // The inviter reward uses referrerRewardDays when it is positive, then rewardDays, then 0.
        // For example, referrerRewardDays 0 with rewardDays 7 gives 7.
        val inviterRewardDays = program?.referrerRewardDays?.takeIf { it > 0 } ?: program?.rewardDays ?: 0
        val inviteeRewardDays = program?.inviteeRewardDays ?: 0
        val inviteeBenefitText = program?.inviteeBenefitText?.trim().orEmpty()

        binding.tvReferralReward.text = getString(R.string.brand_referral_reward, inviterRewardDays)
        binding.tvReferralHowTitle.text = getString(R.string.brand_referral_how_title)
        binding.tvReferralLink.text = playStoreUrl
        binding.tvReferralStepShare.text = getString(R.string.brand_referral_step_share)
        binding.tvReferralStepFriend.text = getString(R.string.brand_referral_step_friend)
        binding.tvReferralStepReward.text = getString(R.string.brand_referral_step_reward, inviterRewardDays)

        // A day count wins over free text: inviteeRewardDays 3 shows the days string even if
        // inviteeBenefitText is set. With 0 days the trimmed text is used, and when both are empty
        // the note is hidden.
        val inviteeBenefit = when {
            inviteeRewardDays > 0 -> getString(R.string.brand_referral_invitee_benefit_days, inviteeRewardDays)
            inviteeBenefitText.isNotBlank() -> inviteeBenefitText
            else -> ""
        }
        binding.tvReferralFriendNote.text = inviteeBenefit.takeIf { it.isNotBlank() }?.let {
            getString(R.string.brand_referral_step_friend_benefit, it)
        }.orEmpty()
        binding.tvReferralFriendNote.visibility =
            if (inviteeBenefit.isBlank()) View.GONE else View.VISIBLE

        // The listeners are reassigned on each bind, so they always use the link from the latest
        // bootstrap.
        binding.btnCopyReferral.setOnClickListener {
            copyReferralLink(playStoreUrl)
        }
        binding.btnShareReferral.setOnClickListener {
            shareReferralLink(playStoreUrl)
        }
    }

    private fun copyReferralLink(playStoreUrl: String) {
        // Puts the link on the clipboard as plain text, labelled with the link title string, then
        // confirms with a toast.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.brand_referral_link_title), playStoreUrl))
        toast(getString(R.string.brand_referral_copied))
    }

    private fun shareReferralLink(playStoreUrl: String) {
        // Sends the bare link as plain text through a system chooser, so the user picks any app
        // that accepts ACTION_SEND.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, playStoreUrl)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.brand_referral_share)))
    }
}
