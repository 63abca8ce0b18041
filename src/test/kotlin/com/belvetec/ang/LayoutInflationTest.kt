package com.belvetec.ang

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.belvetec.ang.databinding.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LayoutInflationTest : AppTest() {

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        // Each binding looks up every id it holds with its cast type; a missing or mistyped view throws.
        val bindings: List<(LayoutInflater) -> ViewBinding> = listOf(
            ActivityAboutBinding::inflate, ActivityAppCodeBinding::inflate, ActivityBaseBinding::inflate,
            ActivityBonusBinding::inflate, ActivityDownloadBinding::inflate, ActivityFreeVpnGuideBinding::inflate,
            ActivityInternalWebBinding::inflate, ActivityLoginBinding::inflate, ActivityMainBinding::inflate,
            ActivityProfileBinding::inflate, ActivityReferralProgramBinding::inflate, ActivityRenewKeyBinding::inflate,
            ActivityRichadsRewardBinding::inflate, ActivitySubSettingBinding::inflate, ActivitySupportBinding::inflate,
            ActivitySupportImageViewerBinding::inflate, ActivitySupportTicketBinding::inflate,
            ActivityTopupBalanceBinding::inflate, ActivityWheelBinding::inflate, ActivityWheelHistoryBinding::inflate,
            DialogManageSubscriptionBinding::inflate, DialogPaymentQrBinding::inflate, DialogReviewPromptBinding::inflate,
            DialogSupportNewTicketBinding::inflate, ItemBackendKeyBinding::inflate, ItemPurchasePlanBinding::inflate,
            ItemServerPickerBinding::inflate, ItemSupportMessageBinding::inflate, ItemSupportTicketBinding::inflate,
            ItemWheelHistoryRowBinding::inflate,
        )
        bindings.forEach { inflate -> inflate(inflater) }
    }
}
