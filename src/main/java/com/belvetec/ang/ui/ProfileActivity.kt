/*
 * Shows the user's profile and sends its buttons to other screens. Each onResume reloads the data:
 * loadProfile cancels any earlier load, shows loading, then within a 15-second limit reuses the
 * cached bootstrap or refreshes it. bindProfile then fills in the greeting, email, key count and
 * selected key.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileBootstrap
import com.belvetec.ang.databinding.ActivityProfileBinding
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ProfileActivity : BaseActivity() {
    private val binding by lazy { ActivityProfileBinding.inflate(layoutInflater) }
    private var loadProfileJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.brand_profile_title))

        binding.btnBuyKey.setOnClickListener {
            // The renew screen opens in "extend" mode when a key is selected, otherwise in "new"
            // mode.
            startActivity(RenewKeyActivity.newIntent(this, if (BackendAuthManager.getSelectedKey() != null) "extend" else "new"))
        }
        binding.btnProfileSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnMyKeys.setOnClickListener {
            startActivity(Intent(this, BackendKeyActivity::class.java))
        }
        binding.btnSupport.setOnClickListener {
            OnboardingAnalyticsManager.track(this, "support_opened", "profile")
            startActivity(Intent(this, SupportActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadProfile()
    }

    private fun loadProfile() {
        // Cancels a load still pending from an earlier resume before starting a new one.
        loadProfileJob?.cancel()
        showLoading()
        loadProfileJob = lifecycleScope.launch {
            // runCatching also catches the TimeoutCancellationException thrown after 15000 ms, so
            // a timeout ends in the error toast instead of propagating.
            val result = runCatching {
                withTimeout(15000L) {
                    // Use the cached bootstrap unless it lacks a user or is due for a refresh
                    val cached = BackendAuthManager.readBootstrap()
                    if (cached?.user != null && !BackendAuthManager.shouldRefreshBootstrap(true)) {
                        cached
                    } else {
                        BackendAuthManager.refreshBootstrap()
                    }
                }
            }
            // On failure, loading is hidden and the error is shown; getOrNull then gives null, so
            // the launch returns without binding.
            result.exceptionOrNull()?.let {
                hideLoading()
                toastResolvedError(it)
            }
            val bootstrap = result.getOrNull() ?: return@launch
            bindProfile(bootstrap)
            hideLoading()
        }
    }

    private fun bindProfile(bootstrap: MobileBootstrap) {
        val user = bootstrap.user
        // A null or blank username falls back to the app name in the greeting.
        val greeting = user?.username?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        binding.tvGreeting.text = getString(R.string.brand_profile_greeting, greeting)

        // A missing or blank email leaves the field empty.
        val email = user?.email?.takeIf { it.isNotBlank() }.orEmpty()
        binding.tvEmail.text = email

        val selectedKey = BackendAuthManager.getSelectedKey()
        // The count comes from the bootstrap's keys, but the hint reads the selected key from
        // BackendAuthManager and shows the no-keys text when none is selected.
        binding.tvKeysCount.text = bootstrap.keys.size.toString()
        binding.tvSelectedKeyHint.text = selectedKey?.title
            ?: getString(R.string.brand_profile_no_keys)
    }

}
