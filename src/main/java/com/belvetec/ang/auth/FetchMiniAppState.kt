package com.belvetec.ang.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun fetchMiniAppState(): MiniAppState? = withContext(Dispatchers.IO) {
    // Without a bootstrap, user or telegramId, no request is made and null is returned.
    val telegramId = BackendAuthManager.readBootstrap()?.user?.telegramId ?: return@withContext null
    val response = BackendAuthManager.execute(
        BackendAuthManager.publicClient,
        Request.Builder()
            .url("https://app.example/miniapp/api/state?userid=$telegramId")
            .get()
            .build()
    )
    // Any one of the three keys being true counts as a used trial.
    val trialUsed = BackendAuthManager.optBooleanFlexible(response.json, "trial_used") ||
        BackendAuthManager.optBooleanFlexible(response.json, "trial_activated") ||
        BackendAuthManager.optBooleanFlexible(response.json, "free_trial_used")
    // A missing or non-numeric bonus_balance becomes 0.0.
    MiniAppState(
        bonusBalance = response.json.optDouble("bonus_balance", 0.0),
        trialUsed = trialUsed,
    )
}
