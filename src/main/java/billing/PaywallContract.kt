/*
 * Adapts the library PaywallActivity to the Activity Result API. The paywall setup goes in as an
 * intent built together with the optional intro, and the extras of the returned intent decide the
 * result.
 */
package billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.paywall.model.PaywallResult
import com.belnovik.billing.paywall.model.PaywallSetup
import com.belnovik.billing.paywall.presentation.PaywallActivity

/**
 * Opens the library paywall; its result is the purchased product or the rewarded period earned,
 * null when the user closed it.
 */
class PaywallContract @JvmOverloads constructor(private val introSetup: IntroSetup? = null) :
    ActivityResultContract<PaywallSetup, PaywallResult?>() {

    override fun createIntent(context: Context, input: PaywallSetup): Intent =
        PaywallActivity.createIntent(context, input, introSetup)

    /**
     * Anything but RESULT_OK with an intent is null. A purchase extra wins over a rewarded one
     * when both are present, and the period reads 0 if its extra holds no long.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): PaywallResult? = when {
        resultCode != Activity.RESULT_OK || intent == null -> null
        intent.hasExtra("PURCHASED_SKU") -> PaywallResult.Purchased(intent.getStringExtra("PURCHASED_SKU"))
        intent.hasExtra("EARNED_REWARDED_PERIOD") -> PaywallResult.RewardedPeriodEarned(intent.getLongExtra("EARNED_REWARDED_PERIOD", 0))
        else -> null
    }
}
