/*
 * Checks the placeholders a sale paywall gets when its offering is compared with the default one:
 * prices, discount, period and trial lengths, and a rewarded period parsed from an ISO-8601
 * duration. It then fills a template string with those placeholders.
 */
package app.paywall

import app.paywall.support.PurchasesHolder
import app.paywall.support.replacePlaceholders
import com.belnovik.billing.paywall.model.PaywallSetup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlaceholdersTest {

    @Test
    fun saleOfferAgainstTheDefaultOffering() {
        // The default locale is fixed first, so prices format as US dollars and period words come
        // out in English.
        Locale.setDefault(Locale.US)
        val setup = PaywallSetup("sales", "default", "main", false, "paywall", "test", "https://t", "https://p", "", "", 0)
        val holder = PurchasesHolder.getInstance(RuntimeEnvironment.getApplication())

        val placeholders = awaitMain { holder.placeholdersUseCase(GetPaywallPlaceholdersUseCaseParams(setup, "P3D")) }.getOrThrow()

        assertEquals("$19.99", placeholders.pricePerPeriod)
        assertEquals("$29.99", placeholders.originalPricePerPeriod)
        // both yearly: 19.99 against 29.99 is a third off
        assertEquals("33%", placeholders.priceRatio)
        assertEquals("12 months", placeholders.proPeriodLength)
        assertEquals("1 week", placeholders.trialLength)
        // P3D is three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
        assertEquals(3L * 24 * 60 * 60 * 1000, placeholders.rewardedPeriodMs)
        assertEquals("$19.99 / 12 months, 1 week free",
            "%price_per_period% / %pro_period_length%, %trial_length% free".replacePlaceholders(placeholders, null))
    }
}
