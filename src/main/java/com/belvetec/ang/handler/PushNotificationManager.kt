/*
 * Registers this device's Firebase Messaging token with the backend for the logged-in user.
 * synchronize fetches the current token asynchronously and passes a non-blank one to
 * syncKnownToken, which also accepts a token already in hand. Registration runs on a shared IO
 * coroutine. It is skipped when push is disabled in the backend config or the bootstrap lacks a
 * positive user id. Unless force is set, it is also skipped when the token and user match the
 * stored last registration.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.belvetec.ang.auth.BackendAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PushNotificationManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling later syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun synchronize(context: Context, force: Boolean = false) {
        if (!MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
            return
        }
        // Exceptions from obtaining the Firebase Messaging instance become a logged warning.
        runCatching {
            FirebaseMessaging.getInstance().token
        }.onSuccess { task ->
            task.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    syncKnownToken(context, token, force)
                }
            }
        }.onFailure { error ->
            Log.w("com.example.app", "Push token sync skipped: Firebase Messaging unavailable", error)
        }
    }

    fun syncKnownToken(context: Context, token: String, force: Boolean = false) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }
        if (!MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
            return
        }
        scope.launch {
            runCatching {
                 // Login is rechecked because it can change before the coroutine runs.
                 if (!MmkvManager.decodeSettingsBool("pref_session_logged_in", false)) {
                     return@launch
                 }
                 val config = BackendAuthManager.getPushConfig()
                 if (!config.enabled) {
                     return@launch
                 }
                 val userId = BackendAuthManager.readBootstrap()?.user?.webUserId ?: -1L
                 if (userId <= 0L) {
                     return@launch
                 }
                 val currentToken = MmkvManager.decodeSettingsString("pref_push_last_token")
                 val currentUserId = MmkvManager.decodeSettingsLong("pref_push_last_registered_user_id", -1L)
                 // Example: with stored token "abc" for user 5, a call with "abc" for user 5 and
                 // force false sends nothing.
                 if (!force && currentToken == normalizedToken && currentUserId == userId) {
                     return@launch
                 }
                 BackendAuthManager.registerPushToken(
                     pushToken = normalizedToken,
                     appVersion = "2.2.2",
                     deviceName = buildDeviceName(),
                 )
            }.onFailure { error ->
                // The token stays unsaved, so the next sync registers it again.
                Log.w("com.example.app", "Push token sync failed", error)
            }
        }
    }

    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val value = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Blank parts are dropped, so a blank manufacturer yields just the model; if both are
        // blank, the fallback is used.
        return value.ifBlank { "Android device" }
    }
}
