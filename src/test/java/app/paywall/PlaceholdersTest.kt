package app.paywall

import analytics.FirebaseTracker
import app.paywall.support.replacePlaceholders
import billing.BillingHelper
import com.belnovik.billing.paywall.model.PaywallSetup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlaceholdersTest {

    @Test
    fun yearlyOfferAgainstMonthlyOriginal() {
        Locale.setDefault(Locale.US)
        val billing = BillingHelper(null).holdOfferings(offering("sale", yearly), offering("default", monthly))
        val setup = PaywallSetup("sale", "default", "main", false, "paywall", "test", "https://t", "https://p", "", "", 0)

        val placeholders = runBlocking {
            GetPaywallPlaceholdersUseCaseImpl(FirebaseTracker(RuntimeEnvironment.getApplication()), billing)(
                GetPaywallPlaceholdersUseCaseParams(setup, "P3D")
            )
        }

        assertEquals("$29.99", placeholders.pricePerPeriod)
        assertEquals("$4.99", placeholders.originalPricePerPeriod)
        // per day: 29.99 / 365 against 4.99 / 30, so the offer costs 49% of the original
        assertEquals("51%", placeholders.priceRatio)
        assertEquals("12 months", placeholders.proPeriodLength)
        assertEquals("1 week", placeholders.trialLength)
        assertEquals(3L * 24 * 60 * 60 * 1000, placeholders.rewardedPeriodMs)
        assertEquals("$29.99 / 12 months, 1 week free",
            "%price_per_period% / %pro_period_length%, %trial_length% free".replacePlaceholders(placeholders, null))
    }
}
