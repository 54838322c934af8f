/*
 * Builds the text values a paywall shows from the billing products of the setup's offering. invoke
 * uses the first product as the main one and fills a PaywallPlaceholders in steps: prices and
 * discount against the original offering, period text, trial length, the rewarded period in
 * milliseconds and words, and a query string of product and install data. After the prices, each
 * step has its own try block that logs to the tracker, so a failure leaves only that step's fields
 * null and later steps still run.
 */
package app.paywall

import analytics.Tracker
import app.paywall.support.UiUtils
import billing.BillingHelper
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.StoreProduct
import java.util.Currency
import java.util.Locale
import kotlin.math.roundToInt
import net.time4j.CalendarUnit
import net.time4j.ClockUnit
import net.time4j.Duration
import net.time4j.PrettyTime
import net.time4j.format.TextWidth

class GetPaywallPlaceholdersUseCaseImpl(
    private val tracker: Tracker,
    private val billing: BillingHelper,
) : GetPaywallPlaceholdersUseCase {

    /**
     * With priceMicros=1, days=30, originalPriceMicros=2 and originalDays=30, dailyPriceRatio is
     * 0.5, giving "50%". An unknown period gives "0%", and a thrown exception gives "".
     */
    private fun discountPercent(product: StoreProduct, originalProduct: StoreProduct): String {
        try {
            val priceMicros = product.price.amountMicros.toDouble()
            val days = periodDays(product.period)
            val originalPriceMicros = originalProduct.price.amountMicros.toDouble()
            val originalDays = periodDays(originalProduct.period)
            if (days <= 0 || originalDays <= 0) return "0%"

            // Comparing per-day prices lets periods of different lengths be compared: 10,000,000
            // micros for 7 days against 40,000,000 for 30 days gives 300/280, about 1.07, so the
            // result is "-7%"; two zero prices give NaN, roundToInt throws and the result is
            // empty.
            val dailyPriceRatio = priceMicros * originalDays / (originalPriceMicros * days)
            val discountPercent = (1 - dailyPriceRatio) * 100
            return discountPercent.roundToInt().toString() + "%"
        } catch (e: Exception) {
            tracker.logException(e)
        }
        return ""
    }

    /**
     * Uppercases the first character of each space-separated word, so "3 days" becomes "3 Days";
     * leading spaces are dropped, but runs of inner spaces survive because an empty word still
     * adds a separator once text exists.
     */
    private fun capitalizeWords(s: String): String {
        val parts = s.split(" ")
        val sb = StringBuilder()
        parts.forEach { word ->
            try {
                if (sb.isNotEmpty()) sb.append(" ")
                if (word.isNotEmpty()) {
                    sb.append(word.substring(0, 1).uppercase())
                    sb.append(word.substring(1))
                }
            } catch (e: Exception) {
                tracker.logException(e)
            }
        }
        return sb.toString()
    }

    private fun formatPrice(product: StoreProduct): String {
        try {
            val priceMicros = product.price.amountMicros.toDouble()
            val currency = Currency.getInstance(product.price.currencyCode)
            val currencySymbol =
                if (currency.symbol.equals("RUB", true)) "₽" else currency.symbol
            // Decimal places follow the currency, clamped at zero because Currency reports -1 for
            // pseudo-currencies: 9,990,000 micros in USD prints 9.99 after the symbol, and JPY
            // prints no decimals; the decimal mark comes from the default locale.
            return String.format(
                Locale.getDefault(),
                "%s%." + maxOf(0, currency.defaultFractionDigits) + "f",
                currencySymbol,
                priceMicros / 1e6
            )
        } catch (e: Exception) {
            tracker.logException(e)
        }
        return ""
    }

    /**
     * Approximates lengths in days with 30-day months and 365-day years, so P3M gives 90; a null
     * period or any other unit gives 0, which discountPercent treats as unknown.
     */
    private fun periodDays(period: Period?): Long {
        if (period == null) return 0

        return when (period.unit) {
            Period.Unit.DAY -> period.value.toLong()
            Period.Unit.WEEK -> period.value.toLong() * 7
            Period.Unit.MONTH -> period.value.toLong() * 30
            Period.Unit.YEAR -> period.value.toLong() * 365
            else -> 0
        }
    }

    override suspend fun invoke(params: GetPaywallPlaceholdersUseCaseParams): PaywallPlaceholders {
        val placeholders = PaywallPlaceholders()

        val setup = params.setup
        val rewardedPeriodLength = params.rewardedPeriodLength

        val offeringId = setup.offeringId
        val products = billing.getProducts(offeringId)
        // first() throws on an empty product list, and because this call sits outside any try
        // block, the exception leaves invoke.
        val product = products.first()

        // Set prices
        placeholders.pricePerPeriod = formatPrice(product)
        // When the original offering is the same one, its price is reused, the discount is fixed
        // at "0%" and no second product fetch is made.
        if (setup.originalOfferingId == offeringId) {
            placeholders.originalPricePerPeriod = placeholders.pricePerPeriod
            placeholders.priceRatio = "0%"
        } else {
            val originalProduct = billing.getProducts(setup.originalOfferingId).first()
            placeholders.originalPricePerPeriod = formatPrice(originalProduct)
            placeholders.priceRatio = discountPercent(product, originalProduct)
        }

        // Set period
        try {
            // A missing period is printed as 12 months, and P1Y is rewritten to P12M so that a
            // yearly plan is worded in months rather than years.
            val periodIso = product.period?.iso8601 ?: "P12M"
            val duration = Duration.parsePeriod(if (periodIso.equals("P1Y", true)) "P12M" else periodIso)
            val locale =
                PrettyTime.of(Locale.getDefault())
            placeholders.proPeriodLength = locale.print(duration, TextWidth.WIDE)

            // The first two space-separated tokens of the printed period become its number and
            // unit; text with fewer than two tokens leaves both null.
            val proPeriodLengthParts = placeholders.proPeriodLength!!.split(" ")
            if (proPeriodLengthParts.size >= 2) {
                placeholders.proPeriodLengthNumber = proPeriodLengthParts[0]
                placeholders.proPeriodLengthUnit = proPeriodLengthParts[1]
            }

        } catch (e: Exception) {
            tracker.logException(e)
        }

        // Set trial length
        try {
            val trialIso = UiUtils.getFreeTrialPeriod(product)?.iso8601 ?: ""
            // Without a free trial the text describes a 3-day period, so the trial placeholder is
            // filled even for products that have no trial.
            val duration = Duration.parsePeriod(if (trialIso == "") "P3D" else trialIso)
            val locale =
                PrettyTime.of(Locale.getDefault())
            placeholders.trialLength = locale.print(duration, TextWidth.WIDE)
        } catch (e: Exception) {
            tracker.logException(e)
        }

        // Set rewarded period length
        try {
            val duration = Duration.parsePeriod(rewardedPeriodLength)

            // Calculate the total milliseconds
            var ms = 0L
            // Sums each unit with fixed factors, using 30-day months and 365-day years as
            // periodDays does: P1DT2H gives 86,400,000 plus 7,200,000, which is 93,600,000 ms.
            // Units not listed add nothing.
            for (item in duration.totalLength) {
                when (item.unit) {
                    ClockUnit.MILLIS -> ms += item.amount
                    ClockUnit.SECONDS -> ms += item.amount * 1000
                    ClockUnit.MINUTES -> ms += item.amount * 1000 * 60
                    ClockUnit.HOURS -> ms += item.amount * 1000 * 60 * 60
                    CalendarUnit.DAYS -> ms += item.amount * 1000 * 60 * 60 * 24
                    CalendarUnit.WEEKS -> ms += item.amount * 1000 * 60 * 60 * 24 * 7
                    CalendarUnit.MONTHS -> ms += item.amount * 1000 * 60 * 60 * 24 * 30
                    CalendarUnit.YEARS -> ms += item.amount * 1000 * 60 * 60 * 24 * 365
                }
            }
            // The value is stored before the wording is printed, so a printing failure keeps the
            // millisecond value while rewardedPeriodLength stays null.
            placeholders.rewardedPeriodMs = ms

            placeholders.rewardedPeriodLength = capitalizeWords(
                PrettyTime.of(Locale.getDefault()).print(duration, TextWidth.WIDE)
            )
        } catch (e: Exception) {
            tracker.logException(e)
        }

        // Set url params
        try {
            val params = mutableListOf<String>()

            val locale = Locale.getDefault()
            val lang = locale.language
            params.add("lang=${lang}")

            // Product keys are numbered from 1 in offering order. A subscription with a 7-day
            // trial adds trialN=1 and trialLengthN=7, while a non-subscription sends an empty
            // period and trial length with trialN=0.
            products.forEachIndexed { index, product ->
                val i = index + 1
                params.add("product${i}=${product.id}")
                params.add("price${i}=${formatPrice(product)}")
                if (product.type == ProductType.SUBS) {
                    params.add("period${i}=${periodDays(product.period)}")
                    val trial = UiUtils.getFreeTrialPeriod(product)
                    if (trial != null) {
                        params.add("trial${i}=1")
                        params.add("trialLength${i}=${periodDays(trial)}")
                    } else {
                        params.add("trial${i}=0")
                        params.add("trialLength${i}=")
                    }
                } else {
                    params.add("period${i}=")
                    params.add("trial${i}=0")
                    params.add("trialLength${i}=")
                }
            }

            // Missing install fields are sent as empty values, so every utm key appears in the
            // string.
            val installSource = setup.installSource ?: ""
            params.add("utm_source=${installSource}")
            val installMedium = setup.installMedium ?: ""
            params.add("utm_medium=${installMedium}")
            val installCampaign = setup.installCampaign ?: ""
            params.add("utm_campaign=${installCampaign}")
            // Only whether a gclid is present is sent, as true or false, and never its value.
            val gclidExists =
                if (!setup.installGclid.isNullOrEmpty()) "true" else "false"
            params.add("gclid_exists=${gclidExists}")

            placeholders.urlParamsPlaceholder = params.joinToString("&")
        } catch (e: Exception) {
            tracker.logException(e)
        }

        return placeholders
    }
}
