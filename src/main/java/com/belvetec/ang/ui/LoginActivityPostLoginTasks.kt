/*
 * Runs the post-login steps in order: resolve install attribution, then try a trial
 * auto-activation when the bootstrap shows no provisioned access, then synchronize push
 * notifications. Each backend call is wrapped in runCatching, so one failure does not stop the
 * later steps.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileBootstrap
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.handler.PushNotificationManager

internal suspend fun LoginActivity.runPostLoginTasks(
    allowTrialActivation: Boolean,
    bootstrap: MobileBootstrap
) {
    runCatching {
        BackendAuthManager.resolveInstallAttribution(true)
    }

    if (allowTrialActivation && !hasProvisionedAccess(bootstrap)) {
        // The pending flag is set before the activation attempt and is cleared only if that
        // attempt throws.
        MmkvManager.encodeSettings("pref_trial_auto_activation_pending", true)
        OnboardingAnalyticsManager.track(
            this,
            "trial_activate_requested",
            "login"
        )
        runCatching {
            autoActivateTrialIfEligible(bootstrap)?.let(::rememberSuccessfulTrialActivation)
        }.onFailure { error ->
            MmkvManager.encodeSettings("pref_trial_auto_activation_pending", false)
            OnboardingAnalyticsManager.track(
                this,
                "trial_activate_failed",
                "login",
                normalizeTrialError(error),
                error.message
            )
        }
    }

    // Push sync failures are ignored.
    runCatching {
        PushNotificationManager.synchronize(this, true)
    }
}
