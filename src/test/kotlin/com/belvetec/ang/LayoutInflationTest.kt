package com.belvetec.ang

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.belvetec.ang.databinding.ActivityRichadsRewardBinding
import com.belvetec.ang.databinding.ActivityTopupBalanceBinding
import com.belvetec.ang.databinding.DialogManageSubscriptionBinding
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The layouts no screen test inflates: the reward and top-up screens no code opens yet, and the
 * Telegram-link dialog no test reaches. Every other layout is inflated by its screen's own test.
 */
class LayoutInflationTest : AppTest() {

    @Test
    fun theLayoutsNoScreenTestOpensInflateThroughTheirBindings() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        // Each binding looks up every id it holds with its cast type; a missing or mistyped view throws.
        val bindings: List<(LayoutInflater) -> ViewBinding> = listOf(
            ActivityRichadsRewardBinding::inflate, ActivityTopupBalanceBinding::inflate, DialogManageSubscriptionBinding::inflate,
        )
        bindings.forEach { inflate -> inflate(inflater) }
    }
}
