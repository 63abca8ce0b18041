/*
 * Shows a picker of backend keys and lets the user choose one through BackendAuthManager. On each
 * resume, loadKeys renders any cached bootstrap keys at once. It then reuses that cache or fetches
 * a fresh bootstrap in a lifecycle coroutine. The shared adapter shows the result with the
 * currently selected key marked. Tapping a card selects that key, returns RESULT_OK with a
 * local-selection flag, and closes the screen.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileKey
import com.belvetec.ang.databinding.ActivitySubSettingBinding
import com.belvetec.ang.extension.toast
import kotlinx.coroutines.launch

class BackendKeyActivity : BaseActivity() {
    private val binding by lazy { ActivitySubSettingBinding.inflate(layoutInflater) }
    /**
     * Click handler: selectKey runs in lifecycleScope. On success the caller gets RESULT_OK with
     * extra_local_selection_only set to true. On failure the screen stays open and shows the
     * resolved error.
     */
    private val adapter by lazy {
        BackendKeyAdapter { key ->
            showLoading()
            lifecycleScope.launch {
                runCatching {
                    BackendAuthManager.selectKey(key.id)
                }.onSuccess {
                    setResult(RESULT_OK, Intent().putExtra("extra_local_selection_only", true))
                    hideLoading()
                    finish()
                }.onFailure { throwable ->
                    hideLoading()
                    toastResolvedError(throwable)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, showHomeAsUp = true, title = getString(R.string.brand_key_picker_title))
        binding.tvHint.text = getString(R.string.brand_key_picker_hint)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }

    /**
     * Keys reload on every resume, including the first, so the list is rebuilt each time the user
     * returns to this screen.
     */
    override fun onResume() {
        super.onResume()
        loadKeys()
    }

    /**
     * The key overlay and the list are never visible together: showing one hides the other.
     */
    private fun showKeyLoading(show: Boolean) {
        binding.keyLoadingOverlay.isVisible = show
        binding.recyclerView.isGone = show
    }

    private fun loadKeys() {
        val bootstrap = BackendAuthManager.readBootstrap()
        val hasCachedKeys = bootstrap?.keys?.isNotEmpty() == true
        // With a non-empty cache the list appears immediately; otherwise the global spinner and
        // overlay stand in until the coroutine finishes.
        if (hasCachedKeys) {
            renderKeys(bootstrap!!.keys)
            showKeyLoading(false)
        } else {
            showLoading()
            showKeyLoading(true)
        }
        lifecycleScope.launch {
            val refreshed = runCatching {
                // The cache is reused only if it has keys and shouldRefreshBootstrap(requireKeys =
                // true) says no refresh is due; any other case hits refreshBootstrap.
                if (bootstrap?.keys?.isNotEmpty() == true && !BackendAuthManager.shouldRefreshBootstrap(requireKeys = true)) {
                    bootstrap
                } else {
                    BackendAuthManager.refreshBootstrap()
                }
            }.onFailure { throwable ->
                hideLoading()
                // The overlay was only shown when there was no cache, so a failure leaves already
                // rendered cached keys in place.
                if (!hasCachedKeys) showKeyLoading(false)
                toastResolvedError(throwable)
            }.getOrNull() ?: return@launch
            hideLoading()
            // An empty result does not re-render the list; it only hides the overlay and shows a
            // toast.
            if (refreshed.keys.isEmpty()) {
                showKeyLoading(false)
                toast(R.string.brand_key_empty)
                return@launch
            }
            renderKeys(refreshed.keys)
            showKeyLoading(false)
        }
    }

    /**
     * The selected id is read at render time so the adapter can mark and sort it; an empty list
     * hides the RecyclerView.
     */
    private fun renderKeys(keys: List<MobileKey>) {
        adapter.submit(keys, BackendAuthManager.getSelectedKeyId())
        binding.recyclerView.isVisible = keys.isNotEmpty()
    }
}
