/*
 * Collects view, text and intent helpers for the paywall screens. They fade views in and out, fill
 * paywall text templates, open email and web links, resolve colors and theme attributes, and
 * report a purchase to the tracker by product kind. Link opening tries a native app first, then a
 * Custom Tab, then a plain VIEW intent, and finally a toast. The UiUtils object at the end
 * forwards to these top-level functions so Java can call them as statics.
 */
package app.paywall.support

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.paywall.PaywallPlaceholders
import android.R.attr as ColorAttrs
import billing.R.string as StringRes
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.StoreProduct
import tracking.PaywallTracker

fun View.setFadeVisible(visible: Boolean) {
    // Both directions use the system short animation time.
    val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    if (visible) {
        // Only a view that is not already VISIBLE is reset to alpha 0. Calling again while visible
        // continues from the current alpha instead of flashing.
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            alpha = 0f
        }

        // The view's animator is reused across calls, so clearing the listener keeps a hide
        // listener set by an earlier call from firing at the end of this fade-in.
        animate()
            .setDuration(duration)
            .setListener(null)
            .alpha(1f)
    }

    // Hiding animates only a view that is currently VISIBLE; INVISIBLE or GONE views are left
    // untouched.
    if (!visible && visibility == View.VISIBLE) {
        animate()
            .setDuration(duration)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                // Once faded out, the view becomes GONE and alpha goes back to 1, so a later plain
                // visibility change shows it fully opaque.
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.GONE
                    alpha = 1f
                }
            })
            .alpha(0f)
    }
}

/**
 * Works like setFadeVisible, except the fade-in waits one short-animation duration before
 * starting.
 */
fun View.setFadeVisibleDelayed(visible: Boolean) {
    val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    if (visible) {
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            alpha = 0f
        }

        animate()
            .setDuration(duration)
            .setListener(null)
            .setStartDelay(duration)
            .alpha(1f)
    }

    if (!visible && visibility == View.VISIBLE) {
        animate()
            .setDuration(duration)
            .setStartDelay(0)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.GONE
                    alpha = 1f
                }
            })
            .alpha(0f)
    }
}

/**
 * Sends the url, for example a mailto: link, as ACTION_SENDTO. When no app can handle it, a short
 * toast is shown instead.
 */
fun openEmail(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.parse(url)
            ),
        )
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        Toast.makeText(context, StringRes.no_app_found, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Returns a set of package names, so several activities from one app count once.
 */
private fun getPackageNames(resolveInfos: List<ResolveInfo>): MutableSet<String> =
    resolveInfos.map { it.activityInfo.packageName }.toMutableSet()

fun String.substringBeforeColon(): String? {
    return if (contains(':')) substring(0, indexOf(':')) else null
}

fun String.replacePlaceholders(
    paywallPlaceholders: PaywallPlaceholders,
    customPlaceholders: Map<String, String>?
): String {
    var modifiedSelf = this
        .replace("%original_price_per_period%", paywallPlaceholders.originalPricePerPeriod)
        .replace("%price_ratio%", paywallPlaceholders.priceRatio)
        .replace("%price_per_period%", paywallPlaceholders.pricePerPeriod)
        .replace("%pro_period_length%", paywallPlaceholders.proPeriodLength)
        .replace("%pro_period_length_number%", paywallPlaceholders.proPeriodLengthNumber)
        .replace("%pro_period_length_unit%", paywallPlaceholders.proPeriodLengthUnit)
        .replace("%trial_length%", paywallPlaceholders.trialLength)
        .replace("%rewarded_period_length%", paywallPlaceholders.rewardedPeriodLength)
        .replace("%params%", paywallPlaceholders.urlParamsPlaceholder)

    // Custom keys are matched literally, with no percent signs added. They are applied after the
    // fixed tokens, so they see text that is already filled in.
    customPlaceholders?.forEach {
        modifiedSelf = modifiedSelf.replace(it.key, it.value)
    }

    return modifiedSelf
}

fun String.fromHtml(): Spanned {
    // Compact mode separates block-level elements with a single line break.
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

/**
 * Null when the product has no subscription options, no free-trial option, or no free phase.
 */
fun StoreProduct.getFreeTrialPeriod(): Period? =
    subscriptionOptions?.freeTrial?.freePhase?.billingPeriod

/**
 * Android 11+ path: with FLAG_ACTIVITY_REQUIRE_NON_BROWSER, startActivity throws
 * ActivityNotFoundException unless a non-browser app handles the URI, and that case returns false.
 */
private fun tryLaunchNonBrowser(context: Context, uri: Uri): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)

    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * Pre-Android 11 path: compares the packages that handle a generic http link (browsers) with those
 * that handle this URI. It launches only when some handler is not a browser.
 */
private fun launchBrowserChooser(context: Context, uri: Uri): Boolean {
    val packageManager = context.packageManager

    // Get the list of web browsers
    val browserActivityIntent = Intent()
        .setAction(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.fromParts("http", "", null))

    val unfilteredBrowsers = getPackageNames(
        packageManager.queryIntentActivities(
            browserActivityIntent,
            0,
        ),
    )

    // Get all the URL handlers
    val browserIntent =
        Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    val unfilteredHandlers = getPackageNames(
        packageManager.queryIntentActivities(
            browserIntent,
            0,
        ),
    )

    // Remove browsers from url handlers list to get the non-browsers
    val afterFilterHandlers = unfilteredHandlers.minus(unfilteredBrowsers)

    return if (afterFilterHandlers.isEmpty()) false else {
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The intent is not limited to the non-browser packages, so the system resolves it among
        // every handler.
        context.startActivity(browserIntent)
        true
    }
}

fun openUrl(context: Context, url: String) {
    val uri = Uri.parse(url)

    // Picks the detection method by API level, since the non-browser flag exists only from Android
    // 11 (R).
    val openedWithApi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        tryLaunchNonBrowser(context, uri)
    } else {
        launchBrowserChooser(context, uri)
    }

    if (openedWithApi) return

    try {
        // Colors the Custom Tab toolbars from the current theme's primary and accent attributes.
        val params = CustomTabColorSchemeParams.Builder()
            // toolbarColor affects action bar color
            .setToolbarColor(context.getThemeAttr(ColorAttrs.colorPrimary))
            .setSecondaryToolbarColor(context.getThemeAttr(ColorAttrs.colorAccent))
            .build()

        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(params)
            .build()
            .launchUrl(context, uri)

    } catch (e: Exception) {
        e.printStackTrace()

        // Last fallback is a plain VIEW intent; if that fails too, a toast is shown.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, StringRes.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Parses this as a color string such as "#FF0000". Null or unparseable input falls back to the
 * given color resource.
 */
fun String?.getColorOrDefault(
    @ColorRes colorResId: Int,
    context: Context
): Int {
    if (this == null) {
        return ContextCompat.getColor(context, colorResId)
    }

    return try {
        Color.parseColor(this)
    } catch (_: Exception) {
        ContextCompat.getColor(context, colorResId)
    }
}

/**
 * Returns the resolved value's raw data, which is the color int for color attributes. Passing true
 * follows references to their final value.
 */
fun Context.getThemeAttr(@AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.data
}

/**
 * In-app products are tracked as iap_purchase; subscriptions are split by whether they have a
 * free-trial phase.
 */
fun StoreProduct.trackPurchase(
    tracker: PaywallTracker
) {
    if (type == ProductType.INAPP)
        tracker.track("iap_purchase")
    else if (getFreeTrialPeriod() != null)
        tracker.track("started_free_trial")
    else
        tracker.track("started_subscription")
}

/**
 * The helpers above under the UiUtils.x names their callers use (statics for Java).
 */
object UiUtils {
    @JvmStatic fun setFadeVisible(view: View, visible: Boolean) = view.setFadeVisible(visible)
    @JvmStatic fun setFadeVisibleDelayed(view: View, visible: Boolean) = view.setFadeVisibleDelayed(visible)
    @JvmStatic fun openEmail(context: Context, url: String) = app.paywall.support.openEmail(context, url)
    @JvmStatic fun openUrl(context: Context, url: String) = app.paywall.support.openUrl(context, url)
    @JvmStatic fun substringBeforeColon(s: String) = s.substringBeforeColon()
    @JvmStatic fun replacePlaceholders(s: String, p: PaywallPlaceholders, custom: Map<String, String>?) = s.replacePlaceholders(p, custom)
    @JvmStatic fun fromHtml(s: String) = s.fromHtml()
    @JvmStatic fun getFreeTrialPeriod(product: StoreProduct) = product.getFreeTrialPeriod()
    @JvmStatic fun getColorOrDefault(s: String?, @ColorRes colorResId: Int, context: Context) = s.getColorOrDefault(colorResId, context)
    @JvmStatic fun trackPurchase(product: StoreProduct, tracker: PaywallTracker) = product.trackPurchase(tracker)
}
