package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun BackendAuthManager.spendBonusDays(
    bonusAmount: Int,
    mode: String,
    keyId: Int?,
): BonusSpendResult {
    val bootstrap = readBootstrap()
    val user = bootstrap?.user
        ?: throw MobileApiException(400, localized(R.string.err_no_account_data))
    val telegramId = user.telegramId
    // Telegram-linked accounts spend bonus days through the mini-app endpoint
    if (telegramId != null) {
        val formBuilder = FormBody.Builder()
            .add("userid", telegramId.toString())
            .add("bonus_amount", bonusAmount.toString())
        if (mode == "new") {
            formBuilder.add("mode", "new")
        } else {
            val targetKeyId = keyId
                ?: throw MobileApiException(400, localized(R.string.err_choose_key))
            formBuilder.add("key_id", targetKeyId.toString())
        }

        val json = execute(
            publicClient,
            Request.Builder()
                .url("https://api.example/miniapp/api/bonus-day")
                .post(formBuilder.build())
                .build(),
        ).json

        return BonusSpendResult(
            keyId = json.optInt("key_id").takeIf { it > 0 },
            chargedBonus = json.optInt("charged_bonus", bonusAmount),
            daysAdded = json.optInt("days_added", 0),
            action = json.optString("action", mode),
        )
    }

    val previousTokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val tokens = ensureFreshTokens(previousTokens)
        ?: throw MobileApiException(401, localized(R.string.err_session_expired))

    val formBuilder = FormBody.Builder()
        .add("bonus_amount", bonusAmount.toString())
        .add("mode", mode)
    if (mode != "new" && keyId != null) {
        formBuilder.add("key_id", keyId.toString())
    }

    val data = execute(
        publicClient,
        Request.Builder()
            .url(AppConfig.MOBILE_BONUS_SPEND_URL)
            .post(formBuilder.build())
            .header("Authorization", "Bearer ${tokens.accessToken}")
            .build(),
    ).json

    return BonusSpendResult(
        keyId = data.optInt("key_id").takeIf { it > 0 },
        chargedBonus = data.optInt("charged_bonus", bonusAmount),
        daysAdded = data.optInt("days_added", 0),
        action = data.optString("action", mode),
    )
}
