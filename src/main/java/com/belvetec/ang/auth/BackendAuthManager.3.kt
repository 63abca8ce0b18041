package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// This file shows part 3 of 12 of the BackendAuthManager object. This part holds the
// plan selection for purchase, the bonus state and spend calls, the payment and
// promo code calls, the trial and login code calls, and the cached login code read.
// Members used here but declared in other parts:
//   val publicClient: OkHttpClient
//   fun readBootstrap(): MobileBootstrap?
//   fun execute(client: OkHttpClient, request: Request): ApiResponse
//   fun ensureFreshTokens(tokens: AuthTokens): AuthTokens?
//   fun readTokens(): AuthTokens?
//   fun JSONObject.optNullableString(name: String): String?
//   fun JSONObject.optBooleanFlexible(name: String): Boolean
//   private fun sortedForDisplay(plans: List<MobilePlan>): List<MobilePlan>
//   private fun formatKeyDisplayTitle(id: String, rawTitle: String?, hostName: String?, isFree: Boolean): String
//   the blocking request helpers run on the IO dispatcher by the suspend calls below
object BackendAuthManager {

    // Plans on the selected key's host come first, then the rest in display order
    fun getPlansForPurchase(selectedKey: MobileKey?): List<MobilePlan> {
        val plans = readBootstrap()?.plans?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val sorted = sortedForDisplay(plans)
        val host = selectedKey?.hostName?.trim().orEmpty()
        if (host.isNotBlank()) {
            val preferred = sorted.filter { it.hostName?.trim().equals(host, ignoreCase = true) }
            if (preferred.isNotEmpty()) {
                return preferred + sorted.filterNot { plan -> preferred.any { it.id == plan.id } }
            }
        }
        return sorted
    }

    fun getCheapestPlanForPurchase(selectedKey: MobileKey? = null): MobilePlan? =
        getPlansForPurchase(selectedKey).filter { it.priceRub > 0.0 }.minByOrNull { it.priceRub }

    suspend fun fetchMiniAppState(): MiniAppState = withContext(Dispatchers.IO) {
        fetchMiniAppStateOnce()
    }

    suspend fun fetchBonusState(): BonusState? = withContext(Dispatchers.IO) {
        fetchBonusStateOnce()
    }

    private suspend fun fetchBonusStateOnce(): BonusState? {
        val user = readBootstrap()?.user ?: return null
        user.telegramId?.let { telegramId ->
            val response = execute(
                publicClient,
                Request.Builder()
                    .url("https://miniapp-host.example/miniapp/api/state?userid=$telegramId")
                    .get()
                    .build(),
            )
            val keysArray = response.json.optJSONArray("keys")
            val availableKeys = mutableListOf<BonusKeyOption>()
            if (keysArray != null) {
                for (i in 0 until keysArray.length()) {
                    val item = keysArray.optJSONObject(i) ?: continue
                    val keyId = item.optInt("key_id", 0).takeIf { it > 0 }?.toString() ?: continue
                    val rawTitle = item.optNullableString("key_name") ?: item.optNullableString("email") ?: item.optNullableString("host_name")
                    val isFree = item.optBooleanFlexible("is_free")
                        || item.optNullableString("key_name")?.contains("bot.local", ignoreCase = true) == true
                        || item.optNullableString("key_name")?.contains("free", ignoreCase = true) == true
                    availableKeys.add(
                        BonusKeyOption(
                            keyId = item.optInt("key_id", 0),
                            title = formatKeyDisplayTitle(keyId, rawTitle, item.optNullableString("host_name"), isFree),
                            isActive = item.optBooleanFlexible("is_active"),
                            hostName = item.optNullableString("host_name"),
                            isFree = isFree,
                        ),
                    )
                }
            }
            return BonusState(
                bonusBalanceRub = response.json.optDouble("bonus_balance", 0.0),
                dayCostRub = response.json.optInt("day_cost_bonus", 10),
                keys = availableKeys.sortedWith(compareByDescending<BonusKeyOption> { it.isActive }.thenBy { it.keyId }),
            )
        } ?: run {
            val tokens = readTokens()?.let(::ensureFreshTokens) ?: return null
            val response = execute(
                publicClient,
                Request.Builder()
                    .url(AppConfig.MOBILE_BONUS_STATE_URL)
                    .get()
                    .header("Authorization", "Bearer ${tokens.accessToken}")
                    .build(),
            )
            return BonusState(
                bonusBalanceRub = response.json.optDouble("bonus_balance", 0.0),
                dayCostRub = response.json.optInt("day_cost_bonus", 10),
                keys = emptyList(),
            )
        }
    }

    suspend fun spendBonusDays(
        bonusAmount: Int,
        mode: String,
        keyId: Int? = null,
    ): BonusSpendResult = withContext(Dispatchers.IO) { spendBonusDaysOnce(bonusAmount, mode, keyId) }

    suspend fun createWebSession(nextPath: String): WebSessionBridge =
        withContext(Dispatchers.IO) { createWebSessionOnce(nextPath) }

    suspend fun createBrowserLink(nextPath: String): String =
        withContext(Dispatchers.IO) { createBrowserLinkOnce(nextPath) }

    suspend fun createBrowserLaunch(nextPath: String): BrowserLaunchPayload =
        withContext(Dispatchers.IO) { createBrowserLaunchOnce(nextPath) }

    suspend fun createPaymentUrl(
        action: String,
        method: String,
        planId: Int? = null,
        keyId: Int? = null,
        amountRub: Double? = null,
        promoCode: String? = null,
    ): String = createPayment(
        action = action,
        method = method,
        planId = planId,
        keyId = keyId,
        amountRub = amountRub,
        promoCode = promoCode,
    ).url

    suspend fun createPayment(
        action: String,
        method: String,
        planId: Int? = null,
        keyId: Int? = null,
        amountRub: Double? = null,
        promoCode: String? = null,
    ): MobilePaymentLink = withContext(Dispatchers.IO) {
        createPaymentOnce(action, method, planId, keyId, amountRub, promoCode)
    }

    suspend fun cancelSubscription(subscriptionId: String) {
        withContext(Dispatchers.IO) {
            cancelSubscriptionOnce(subscriptionId)
        }
    }

    suspend fun previewPromoCode(
        promoCode: String,
        action: String,
        planIds: List<Int>,
        keyId: Int? = null,
    ): PromoPreviewResult = withContext(Dispatchers.IO) {
        previewPromoCodeOnce(promoCode, action, planIds, keyId)
    }

    suspend fun activateTrial(preferredHostName: String? = null): TrialActivationResult =
        withContext(Dispatchers.IO) { activateTrialOnce(preferredHostName) }

    suspend fun fetchAppLoginCode(forceRefresh: Boolean = false): AppLoginCode = withContext(Dispatchers.IO) {
        fetchAppLoginCodeOnce(forceRefresh)
    }

    fun readCachedAppLoginCode(): AppLoginCode? {
        val code = MmkvManager.decodeSettingsString("pref_app_code_value").orEmpty()
        if (code.isBlank()) return null
        return AppLoginCode(
            code,
            0,
            MmkvManager.decodeSettingsLong("pref_app_code_expires_at", 0L).takeIf { it > 0L },
        )
    }

}
