/*
 * Shows the locally stored server profiles as a list and lets the user pick one. On each resume,
 * and after a successful backend refresh from the menu, loadServers rebuilds the list from
 * MmkvManager, sorts it and passes it to the adapter with the currently selected guid. Tapping a
 * row saves that guid as the selected server and records a snapshot through BackendAuthManager.
 * The activity then finishes with RESULT_OK, returning the guid and a local-selection flag.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivitySubSettingBinding
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import java.util.Locale
import kotlinx.coroutines.launch

class ServerPickerActivity : BaseActivity() {
    companion object {
        /**
         * Result extras: this screen always sets the flag to true, and the guid names the picked
         * profile.
         */
        const val EXTRA_LOCAL_SELECTION_ONLY = "extra_local_selection_only"
        const val EXTRA_SELECTED_SERVER_GUID = "extra_selected_server_guid"
    }

    private val binding by lazy { ActivitySubSettingBinding.inflate(layoutInflater) }
    /**
     * The selection is saved before setResult and finish, so the stored guid is already current
     * when the caller gets the result.
     */
    private val adapter by lazy {
        ServerPickerAdapter { item ->
            MmkvManager.selectServer = item.guid
            BackendAuthManager.rememberSelectedServerSnapshot(
                guid = item.guid,
                title = item.title,
                identityKey = item.identityKey,
                endpointKey = item.endpointKey,
            )
            setResult(
                android.app.Activity.RESULT_OK,
                Intent()
                    .putExtra(EXTRA_LOCAL_SELECTION_ONLY, true)
                    .putExtra(EXTRA_SELECTED_SERVER_GUID, item.guid)
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithToolbar(binding.root, showHomeAsUp = true, title = getString(R.string.brand_server_picker_title))
        binding.tvHint.text = getString(R.string.brand_server_picker_hint)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_server_picker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh_servers -> {
                refreshServers()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun refreshServers() {
        showLoading()
        lifecycleScope.launch {
            runCatching {
                // On failure the error is shown as a toast and the current list stays as it was.
                BackendAuthManager.refreshBootstrap(syncVpnState = true)
            }.onSuccess {
                loadServers()
            }.onFailure { error ->
                toastResolvedError(error)
            }
            // Runs after either outcome, because runCatching catches the exception instead of
            // letting it end the coroutine.
            hideLoading()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up profile changes made while the screen was paused.
        loadServers()
    }

    private fun loadServers() {
        val selectedGuid = MmkvManager.selectServer
        // Guids whose config decodes to null are dropped. The sort puts the auto bucket first,
        // then orders by normalized title, then endpointKey, then guid, so rows with equal titles
        // still get a fixed order.
        val items = MmkvManager.decodeAllServerList()
            .mapNotNull { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@mapNotNull null
                ServerPickerItem(
                    guid = guid,
                    title = profile.remarks.ifBlank { getString(R.string.brand_server_unnamed) },
                    subtitle = buildSubtitle(profile),
                    identityKey = BackendAuthManager.buildRememberedServerIdentity(profile),
                    endpointKey = BackendAuthManager.buildRememberedServerEndpoint(profile),
                )
            }
            .sortedWith(
                compareBy<ServerPickerItem> { serverSortBucket(it.title) }
                    .thenBy { serverSortKey(it.title) }
                    .thenBy { it.endpointKey }
                    .thenBy { it.guid }
            )
        adapter.submit(items, selectedGuid)
    }

    /**
     * The profile is not read, so every row gets the same ready label.
     */
    private fun buildSubtitle(profile: ProfileItem): String {
        return getString(R.string.brand_server_ready)
    }

    // Servers whose title mentions "auto" are listed first.
    private fun serverSortBucket(title: String): Int {
        // Matching on the normalized key means "AUTO", "Auto-select" and the Cyrillic spelling all
        // land in bucket 0.
        val normalized = serverSortKey(title)
        return if (normalized.contains("auto") || normalized.contains("авто")) 0 else 1
    }

    /**
     * For example, "DE – Frankfurt #2" becomes "de frankfurt 2". Locale.ROOT gives the same result
     * on any device locale, and each run of characters that are neither letters nor digits becomes
     * a single space.
     */
    private fun serverSortKey(title: String): String {
        return title
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }
}
