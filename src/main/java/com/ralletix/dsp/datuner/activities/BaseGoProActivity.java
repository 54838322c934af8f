/*
 * Base paywall screen that keeps its content hidden behind a progress bar until readyToShow,
 * productsFetched and configReady are all true. Remote config, two product fetches and an optional
 * rewarded ad each set these flags as they report back. The two product fetches meet at a counter
 * of two, and updatePriceInfo then turns the products into the text used by replacePlaceholders.
 * Button taps only set request flags, and processPendingActions acts on them once isPro is known.
 * Every exit sets a result: canceled, or OK with a PaywallResult for a purchase or for an earned
 * rewarded period.
 */
package com.ralletix.dsp.datuner.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.belnovik.billing.paywall.model.PaywallResult;
import com.revenuecat.purchases.ProductType;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.time4j.CalendarUnit;
import net.time4j.ClockUnit;
import net.time4j.Duration;
import net.time4j.IsoUnit;
import net.time4j.PrettyTime;

import ads.RewardedAdRegistry;
import ads.RewardedAdWrapper;

import app.prefs.AppPreferences;

import app.paywall.support.UiUtils;

import net.time4j.engine.TimeSpan;

import net.time4j.format.TextWidth;

public abstract class BaseGoProActivity
        extends IapBaseActivity
{
    /**
     * Set by BaseGoProActivity_ViewBinding; mRestorePurchase stays null when the layout has no
     * such view, so code outside its own click handler checks it for null.
     */
    @BindView(R.id.restorePurchase)
    TextView mRestorePurchase;

    @BindView(R.id.contentElements)
    View mContentElements;

    @BindView(R.id.progressBar)
    View mProgressBar;

    /**
     * Set in loadProducts from the EXTRA_OFFERING_ID intent extra, or null when the extra is
     * absent; startPurchase passes it to showProductDialog.
     */
    protected String offeringId;
    /**
     * primaryProduct comes from offeringId, or from a retry with a null offering when that fetch
     * returns null; secondaryProduct comes from the stored RevenueCat offering and is the
     * comparison price for the discount.
     */
    protected StoreProduct primaryProduct;
    protected StoreProduct secondaryProduct;

    /**
     * Created by initBilling or taken from RewardedAdRegistry by attachBilling; it stays null when
     * startBilling is never called or is called with a null placement.
     */
    private RewardedAdWrapper   billingHelper;

    /**
     * Null until onPurchasesReady runs; while it is null, processPendingActions returns at once,
     * so taps made earlier stay queued in the request flags.
     */
    private Boolean             isPro;
    /**
     * The three gates checked together by tryRevealContent and by the finish branch of
     * updatePriceInfo.
     */
    private boolean             productsFetched;
    private boolean             readyToShow;
    private boolean             configReady;
    /**
     * Stays 0 until updatePriceInfo reads the reward period from remote config; finishWithReward
     * reports this value.
     */
    private long                rewardPeriodMillis;

    /**
     * Each flag records a tap until processPendingActions serves it; purchaseRequested is read
     * instead by onPurchasesReady.
     */
    private boolean             purchaseRequested;
    private boolean             trialRequested;
    private boolean             watchAdRequested;
    private boolean             restoreRequested;

    /**
     * Placeholder values stay "..." until updatePriceInfo computes them; the two link fields are
     * filled in onCreate.
     */
    private String              pricePerPeriod = "...";
    private String              priceRatio = "...";
    private String              proPeriodLength = "...";
    private String              proPeriodNumber = "...";
    private String              proPeriodUnit = "...";
    private String              trialLength = "...";
    private String              termsOfServiceLink = "";
    private String              privacyPolicyLink = "";
    private String              rewardPeriodLength = "...";

    protected abstract String getEventPrefix();

    protected abstract void onPricesUpdated();

    protected void startPurchase()
    {
        // The flag is set before the dialog opens, so a later onPurchasesReady that finds pro
        // unlocked finishes with a purchase result.
        purchaseRequested = true;
        showProductDialog( offeringId );
    }

    @OnClick(R.id.closeButton)
    void onCloseButtonClicked()
    {
        trackEvent( "close_clicked" );

        // Closing always returns RESULT_CANCELED.
        finishWithoutPurchase();
    }

    protected void showRestoreDialog()
    {
        //inflate view
        TextView txtMessage = (TextView) getLayoutInflater().inflate( R.layout.dialog_message, null, false );

        AlertDialog dialog;

        // The dialog is chosen by the stored pro state. Dismissing the restored dialog finishes
        // the screen, while dismissing the not-found dialog runs processPendingActions again.
        if( AppPreferences.isProUnlocked() )
        {
            txtMessage.setText( R.string.go_pro_purchase_restored_message );
            dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.go_pro_purchase_restored_title )
                    .setView( txtMessage )
                    .setPositiveButton( android.R.string.ok, null )
                    .setOnDismissListener( dlg -> onRestoredDialogDismissed( dlg ) )
                    .create();
        }
        else
        {
            txtMessage.setText( R.string.go_pro_no_purchase_found_message );
            dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.go_pro_no_purchase_found_title )
                    .setView( txtMessage )
                    .setPositiveButton( android.R.string.ok, null )
                    .setOnDismissListener( dlg -> onNotFoundDialogDismissed( dlg ) )
                    .create();
        }

        dialog.show();

        // The tap listener needs the dialog it dismisses, so it can only be attached once the
        // dialog has been created.
        txtMessage.setOnClickListener( view -> onDialogTapped( dialog, view ) );
    }

    /**
     * super is not called, so Back never finishes the screen; only the close, purchase and reward
     * paths end it.
     */
    @Override
    public void onBackPressed()
    {
      // back press is ignored on the paywall
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        getWindow().setStatusBarColor( Color.WHITE );

        trackEvent( "opened" );

        Resources res = getResources();

        // These links are HTML anchors for the %terms_of_service% and %privacy_policy%
        // placeholders, which configHtml renders with Html.fromHtml.
        termsOfServiceLink = String.format( "<a href='%s'>%s</a>", res.getString( R.string.terms_of_service_link ), res.getString( R.string.go_pro_terms_of_service ) );
        privacyPolicyLink = String.format( "<a href='%s'>%s</a>", res.getString( R.string.privacy_policy_link ), res.getString( R.string.go_pro_privacy_policy ) );

        fetchRemoteConfig();

        // When the intent asks for no config refresh, readyToShow is set at once instead of
        // waiting for onRemoteConfigReady.
        if( !shouldRefreshConfig() )
        {
            readyToShow = true;
        }

        loadProducts();

        // Without a config key there is no reward period to wait for. Otherwise configReady
        // becomes true in onRewardResult, or in initBilling when it gets a null placement.
        if( getConfigKey() == null )
        {
            configReady = true;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if( billingHelper != null )
        {
            billingHelper.destroy();
        }
    }

    /**
     * Both load outcomes go to onRewardResult, which sets configReady either way, so the content
     * is revealed whether or not an ad loaded.
     */
    private final RewardedAdWrapper.RewardedListenerAdapter   rewardListener = new RewardedAdWrapper.RewardedListenerAdapter()
    {
        @Override
        public void onLoadFinished( boolean isLoaded )
        {
            if( isLoaded )
            {
                onRewardResult( true );
            }
            else
            {
                trackEvent( "reward_failed" );

                onRewardResult( false );
            }
        }

        @Override
        public void onShowFinished( boolean rewarded )
        {
            if( rewarded )
            {
                trackEvent( "reward_received" );

                // The reward uses rewardPeriodMillis as computed by the last updatePriceInfo,
                // which is 0 if no period was ever read.
                finishWithReward( BaseGoProActivity.this, getRewardPeriod( BaseGoProActivity.this ) );
            }
            else
            {
                trackEvent( "reward_skipped" );

                // The activity always closes after an ad has been shown; with the reward earned,
                // finishWithReward has closed it with its result.
                cancelAndFinish( BaseGoProActivity.this );
            }
        }
    };

    @OnClick(R.id.goProButton)
    void onGoProButtonClicked()
    {
        trackEvent( "trial_clicked" );

        // Served by startPurchase while pro is locked, or turned into the restore dialog when pro
        // is already unlocked.
        this.trialRequested = true;

        processPendingActions();
    }

    @OnClick(R.id.watchAdButton)
    @Optional
    void onWatchAdButtonClicked()
    {
        trackEvent( "watch_ad_clicked" );

        // Served only once an ad has loaded or configReady is true; until then the flag stays set
        // for a later processPendingActions call.
        this.watchAdRequested = true;

        processPendingActions();
    }

    @OnClick(R.id.restorePurchase)
    @Optional
    void onRestorePurchaseClicked()
    {
        trackEvent( "restore_purchase" );

        restoreRequested = true;

        // The button stays disabled until processPendingActions serves the request and re-enables
        // it, which stops repeated restore taps.
        mRestorePurchase.setEnabled( false );

        processPendingActions();
    }

    /**
     * Static forwarders that the anonymous reward listener calls with BaseGoProActivity.this.
     */
    static long getRewardPeriod(BaseGoProActivity activity )
    {
        return activity.rewardPeriodMillis;
    }

    static void cancelAndFinish(BaseGoProActivity activity)
    {
        activity.finishWithoutPurchase();
    }

    static void finishWithReward(BaseGoProActivity activity, long rewardedPeriodMillis)
    {
        activity.finishWithRewardedPeriod( rewardedPeriodMillis );
    }

    static void trackEventFor(BaseGoProActivity activity, String event)
    {
        activity.trackEvent( event );
    }


    /**
     * Splits on single spaces and uppercases the first character of each word with the default
     * locale, so "24 hours" becomes "24 Hours". Leading spaces are dropped, but runs of inner
     * spaces are kept. A null str throws NullPointerException at split.
     */
    public static String capitalizeWords( String str )
    {
        String[] words = str.split( " " );
        StringBuilder ret = new StringBuilder();

        for( String word : words )
        {
            try
            {
                // The separator is added before every word after the first, empty words included;
                // this is what keeps doubled inner spaces.
                if( ret.length() > 0 )
                {
                    ret.append( " " );
                }

                if( !word.isEmpty() )
                {
                    ret.append( word.substring( 0, 1 ).toUpperCase() );
                    ret.append( word.substring( 1 ) );
                }
            }
            catch( Exception e )
            {
            }
        }

        return ret.toString();
    }

    private void onNotFoundDialogDismissed( DialogInterface dialog )
    {
        processPendingActions();
    }

    private void onRestoredDialogDismissed( DialogInterface dialog )
    {
        finishWithoutPurchase();
    }

    /**
     * The isLoaded value is not read. Either way configReady becomes true, the prices are
     * refreshed, the content may be revealed, and a waiting watch-ad request is served.
     */
    protected void onRewardResult(boolean isLoaded )
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            configReady = true;

            updatePriceInfo();

            onPricesUpdated();

            tryRevealContent();

            processPendingActions();
        }
    }

    /**
     * Runs once, when the shared counter reaches zero after both fetches have reported.
     */
    private void onProductsLoaded()
    {
        productsFetched = true;

        updatePriceInfo();

        onPricesUpdated();

        tryRevealContent();
    }

    private void onFallbackPrimaryLoaded(AtomicInteger counter, Runnable onProductsLoaded, StoreProduct fallbackProduct)
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            primaryProduct = fallbackProduct;

            // The counter is only decremented while the activity is alive, so a late answer after
            // finishing never runs onProductsLoaded.
            if ( counter.decrementAndGet() == 0 )
            {
                onProductsLoaded.run();
            }
        }
    }

    private void onPrimaryProductLoaded(AtomicInteger counter, Runnable onProductsLoaded, StoreProduct product)
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            if ( product == null )
            {
                // For a null product, fetchProduct is retried with a null offering; the counter is
                // decremented only when that retry answers, so the barrier waits for it.
                fetchProduct( null, fallbackProduct -> BaseGoProActivity.this.onFallbackPrimaryLoaded( counter, onProductsLoaded, fallbackProduct ) );
            }
            else
            {
                primaryProduct = product;

                if ( counter.decrementAndGet() == 0 )
                {
                    onProductsLoaded.run();
                }
            }
        }
    }

    private void onSecondaryProductLoaded(AtomicInteger counter, Runnable onProductsLoaded, StoreProduct offeringProduct)
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            // A null secondary product is stored as is; updatePriceInfo then skips the price text.
            secondaryProduct = offeringProduct;

            if ( counter.decrementAndGet() == 0 )
            {
                onProductsLoaded.run();
            }
        }
    }

    /**
     * Prices are computed only when both products are present. Each part sits in its own try, so a
     * failing part keeps its earlier text and the others still update.
     */
    protected void updatePriceInfo()
    {
        StoreProduct primary = primaryProduct;
        StoreProduct secondary = secondaryProduct;
        if ( primary != null && secondary != null )
        {
            try
            {
                double   basePrice = primary.getPrice().getAmountMicros();
                String   currencyCode = primary.getPrice().getCurrencyCode();
                // USD is shown as "$"; any other currency shows its code as the prefix.
                String   currency = currencyCode.equalsIgnoreCase( "USD" ) ? "$" : currencyCode;

                // Micros are divided by one million and printed with two decimals in the default
                // locale, for example 9990000 micros in USD gives "$9.99".
                this.pricePerPeriod = String.format( Locale.getDefault(), "%s%.2f", currency, basePrice / 1000000.0f );

                Duration<IsoUnit> primaryDur = Duration.parsePeriod(primary.getPeriod().getIso8601());

                // primary price divided by its period's length in years
                double   basePricePerWeek = basePrice
                        / (primaryDur.getPartialAmount(CalendarUnit.YEARS)
                        + primaryDur.getPartialAmount(CalendarUnit.QUARTERS) / 4.0
                        + primaryDur.getPartialAmount(CalendarUnit.MONTHS) / 12.0
                        + primaryDur.getPartialAmount(CalendarUnit.WEEKS) / 52.143);

                double   secondPrice = secondary.getPrice().getAmountMicros();
                Duration<IsoUnit> secondDur = Duration.parsePeriod(secondary.getPeriod().getIso8601());

                // secondary price scaled the same way
                double   secondPricePerWeek = secondPrice
                        / (secondDur.getPartialAmount(CalendarUnit.YEARS)
                        + secondDur.getPartialAmount(CalendarUnit.QUARTERS) / 4.0
                        + secondDur.getPartialAmount(CalendarUnit.MONTHS) / 12.0
                        + secondDur.getPartialAmount(CalendarUnit.WEEKS) / 52.143);

                // Example: a P1Y primary at 29.99 against a P1M secondary at 4.99 (59.88 a year)
                // gives (1 - 29.99/59.88) * 100 = 49.9, printed as "50%". The result is negative
                // when the primary costs more per year.
                double   discount = (1.0 - basePricePerWeek / secondPricePerWeek) * 100;

                this.priceRatio = "" + Math.round( discount ) + "%";
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                String      period = primary.getPeriod().getIso8601();

                // a one-year period is shown as twelve months
                Duration<IsoUnit> duration = Duration.parsePeriod( period.equals("P1Y") ? "P12M" : period );

                proPeriodLength = PrettyTime.of( Locale.getDefault() ).print( duration, TextWidth.WIDE );

                String[]    proPeriodLengthParts = this.proPeriodLength.split( " " );

                // If the printed text has no space, index 1 throws. The catch then leaves
                // proPeriodLength updated while the number and unit keep their earlier values.
                proPeriodNumber = proPeriodLengthParts[ 0 ];
                proPeriodUnit = proPeriodLengthParts[ 1 ];
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                Period      trial = UiUtils.getFreeTrialPeriod( primary );
                // A missing or empty trial period falls back to three days.
                String      trialPeriod = trial != null ? trial.getIso8601() : "";

                // add default free trial period
                if ( trialPeriod.isEmpty() )
                {
                    trialPeriod = "P3D";
                }

                Duration<IsoUnit>    trialDuration = Duration.parsePeriod( trialPeriod );
                trialLength = PrettyTime.of( Locale.getDefault() ).print( trialDuration, TextWidth.WIDE );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            FirebaseRemoteConfig config = getRemoteConfig();
            String  configKey = getConfigKey();

            // The reward period is read only when a config and a key are both present; otherwise
            // rewardPeriodMillis and rewardPeriodLength keep their earlier values.
            if ( config != null && configKey != null )
            {
                try
                {
                    String          rewardPeriod = FileUtils.getStringConfig( this, config, configKey );
                    // An empty config value falls back to PT24H, which totals 24 * 3600000 =
                    // 86,400,000 ms.
                    String          period = TextUtils.isEmpty( rewardPeriod ) ? "PT24H" : rewardPeriod;
                    Duration<IsoUnit> rewardDuration = Duration.parsePeriod( period );
                    long     periodMillis = 0;
                    for ( TimeSpan.Item<IsoUnit> unit : rewardDuration.getTotalLength() )
                    {
                        if ( unit.getUnit() == ClockUnit.MILLIS )
                        {
                            periodMillis += unit.getAmount();
                        }
                        else if ( unit.getUnit() == ClockUnit.SECONDS )
                        {
                            periodMillis += unit.getAmount() * 1000L;
                        }
                        else if ( unit.getUnit() == ClockUnit.MINUTES )
                        {
                            periodMillis += unit.getAmount() * 60000L;
                        }
                        else if ( unit.getUnit() == ClockUnit.HOURS )
                        {
                            periodMillis += unit.getAmount() * 3600000L;
                        }
                        else if ( unit.getUnit() == CalendarUnit.DAYS )
                        {
                            periodMillis += unit.getAmount() * 86400000L;
                        }
                        else if ( unit.getUnit() == CalendarUnit.WEEKS )
                        {
                            // Calendar units are counted as fixed days here: 7 per week, 30 per
                            // month and 365 per year. For example, P1M gives 2,592,000,000 ms.
                            periodMillis += unit.getAmount() * 86400000L * 7;
                        }
                        else if ( unit.getUnit() == CalendarUnit.MONTHS )
                        {
                            periodMillis += unit.getAmount() * 86400000L * 30;
                        }
                        else if ( unit.getUnit() == CalendarUnit.YEARS )
                        {
                            periodMillis += unit.getAmount() * 86400000L * 365;
                        }
                    }

                    rewardPeriodMillis = periodMillis;

                    rewardPeriodLength = capitalizeWords( PrettyTime.of( Locale.getDefault() ).print( rewardDuration, TextWidth.WIDE ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
        else if ( !isFinishing() && !isDestroyed() )
        {
            // With one product still missing after all three gates have passed, no prices can be
            // shown, so the screen finishes as canceled.
            if ( readyToShow && productsFetched && configReady )
            {
                finishWithoutPurchase();
            }
        }
    }

    @Override
    protected void onPurchasesReady( boolean success )
    {
        super.onPurchasesReady( success );

        if ( !isFinishing() && !isDestroyed() )
        {
            // Setting isPro is what lets processPendingActions act on queued taps.
            this.isPro = isProUnlocked();

            if ( isProUnlocked() && purchaseRequested )
            {
                if ( primaryProduct != null )
                {
                    trackPurchaseStarted();

                    // The result carries the primary product id as shortened by
                    // UiUtils.substringBeforeColon.
                    finishWithPurchase( UiUtils.substringBeforeColon(primaryProduct.getId()) );
                }
                else
                {
                    finishWithoutPurchase();
                }
            }
            else
            {
                processPendingActions();
            }
        }
    }

    // Can be overriden by the sub class
    protected boolean shouldRefreshConfig()
    {
        // Refresh is the default, both when there is no intent and when the extra is absent.
        return getIntent() == null || getIntent().getBooleanExtra( "REFRESH_CONFIG", true );
    }

    @Override
    protected void onRemoteConfigReady( boolean success )
    {
        super.onRemoteConfigReady( success );

        if ( !isFinishing() && !isDestroyed() )
        {
            // readyToShow is set whether or not the fetch succeeded, so a failed config fetch does
            // not block the screen.
            readyToShow = true;

            updatePriceInfo();
            onPricesUpdated();
            tryRevealContent();
        }
    }

    protected void processPendingActions()
    {
        // Requests wait here until onPurchasesReady has set isPro.
        if ( isPro == null )
        {
            return;
        }

        if ( isProUnlocked() )
        {
            // With pro already unlocked, any pending request only shows the restore dialog and
            // clears all three flags.
            if ( trialRequested || watchAdRequested || restoreRequested )
            {
                trialRequested = false;
                watchAdRequested = false;
                restoreRequested = false;

                if(mRestorePurchase!=null)
                    mRestorePurchase.setEnabled( true );

                showRestoreDialog();
            }
        }
        else if ( trialRequested )
        {
            trialRequested = false;

            startPurchase();
        }
        else if ( watchAdRequested && ( billingHelper != null && billingHelper.isLoaded() || configReady ) )
        {
            watchAdRequested = false;

            // When configReady is true but no ad has loaded, the watch-ad request ends the screen
            // as canceled.
            if ( billingHelper != null && billingHelper.isLoaded() )
            {
                billingHelper.show( this );
            }
            else
            {
                finishWithoutPurchase();
            }
        }
        else if ( restoreRequested )
        {
            restoreRequested = false;

            if(mRestorePurchase!=null)
                mRestorePurchase.setEnabled( true );

            showRestoreDialog();
        }
    }

    private void onDialogTapped( AlertDialog dlg, View view )
    {
        try
        {
            // A failed dismiss is ignored, so the support link still opens.
            dlg.dismiss();
        }
        catch ( Exception e )
        {
            // ignore
        }

        FileUtils.openSupportLink( this );
    }

    private String getOfferingId()
    {
        if( getIntent() != null && getIntent().hasExtra( "EXTRA_OFFERING_ID" ) )
        {
            return getIntent().getStringExtra( "EXTRA_OFFERING_ID" );
        }

        return null;
    }

    private void finishWithoutPurchase()
    {
        setResult( RESULT_CANCELED );

        finish();
    }

    /**
     * Logs up to four events. For a prefix "theme", event "opened" and source "x" they are
     * paywall_opened, theme_opened, paywall_opened_x and theme_opened_x. The prefixed pair is
     * skipped when the prefix is "paywall" in any case. An empty source leaves a trailing
     * underscore.
     */
    private void trackEvent( String event )
    {
        String      eventPrefix = getEventPrefix();
        String      source = getSource();

        App.getAnalytics().logEvent( String.format( "paywall_%s", event ) );

        if ( !"paywall".equalsIgnoreCase(eventPrefix))
        {
            App.getAnalytics().logEvent( String.format( "%s_%s", eventPrefix, event ) );
        }

        App.getAnalytics().logEvent( String.format( "paywall_%s_%s", event, source ) );

        if ( !"paywall".equalsIgnoreCase(eventPrefix))
        {
            App.getAnalytics().logEvent( String.format( "%s_%s_%s", eventPrefix, event, source ) );
        }
    }

    private void trackPurchaseStarted()
    {
        // Requires a non-null primaryProduct, which onPurchasesReady checks before calling. A
        // one-time product counts as an IAP purchase, a product with a trial as a trial start, and
        // anything else as a subscription.
        if ( primaryProduct.getType() == ProductType.INAPP )
        {
            // Purchasing paid IAP app
            trackEvent( "iap_purchase" );
        }
        else if ( UiUtils.getFreeTrialPeriod( primaryProduct ) != null )
        {
            // Starting a trial app
            trackEvent( "started_trial" );
        }
        else
        {
            // Starting subscription app
            trackEvent( "started_subscription" );
        }
    }

    private void finishWithPurchase(String sku)
    {
        Intent data = new Intent();

        // Callers read the outcome from the PAYWALL_RESULT extra, and RESULT_OK marks a purchase
        // or reward.
        data.putExtra( "PAYWALL_RESULT", new PaywallResult.Purchased( sku ) );

        setResult( RESULT_OK, data );

        finish();
    }

    private void finishWithRewardedPeriod(long rewardPeriodMillis)
    {
        Intent      data = new Intent();

        data.putExtra( "PAYWALL_RESULT", new PaywallResult.RewardedPeriodEarned( rewardPeriodMillis ) );

        setResult( RESULT_OK, data );

        finish();
    }

    private void loadProducts()
    {
        loadPurchases( true );

        Runnable    onProductsLoaded = this::onProductsLoaded;
        // Both fetches below decrement this counter once; whichever answers second runs
        // onProductsLoaded.
        AtomicInteger barrier = new AtomicInteger( 2 );

        // offeringId must be set before the first fetch, because startPurchase later reuses the
        // same value.
        offeringId = getOfferingId();

        fetchProduct( offeringId, product -> onPrimaryProductLoaded( barrier, onProductsLoaded, product ) );
        fetchProduct( AppPreferences.getRevenueCatOffering(), product -> onSecondaryProductLoaded( barrier, onProductsLoaded, product ) );
    }

    private void tryRevealContent()
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            if ( readyToShow && productsFetched && configReady )
            {
                // Posting through the progress bar's handler defers the reveal; revealContent
                // checks again because the activity may finish in between. This can be posted more
                // than once, and repeating the reveal is harmless.
                mProgressBar.postDelayed( this::revealContent, 1 );
            }
        }
    }

    private void revealContent()
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            hideProgressShowContent();
        }
    }

    private void onBillingReady()
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            // Reports a preloaded wrapper through the same path a fresh load takes, so configReady
            // and pending requests are handled alike.
            rewardListener.onLoadFinished( billingHelper.isLoaded() );
        }
    }

    private void hideProgressShowContent()
    {
        mProgressBar.setVisibility( View.GONE );
        mContentElements.setVisibility( View.VISIBLE );
    }

    protected boolean initBilling( String offeringId )
    {
        // A null placement offers no ad, so there is nothing to wait for before revealing the
        // content.
        if ( offeringId == null )
        {
            configReady = true;

            return false;
        }

        // The wrapper is created only once; its later load result arrives through
        // rewardListener.onLoadFinished.
        if ( billingHelper == null )
        {
            billingHelper = new RewardedAdWrapper( this, offeringId, rewardListener );
        }

        return billingHelper.isLoaded();
    }

    protected boolean attachBilling(RewardedAdWrapper rewardedAdWrapper )
    {
        // An already present wrapper is kept, and the passed one is ignored. The 1 ms post reports
        // the adopted wrapper's current load state after this call returns.
        if ( billingHelper == null )
        {
            billingHelper = rewardedAdWrapper;
            billingHelper.setListener( rewardListener );

            new Handler().postDelayed( this::onBillingReady, 1 );
        }

        return billingHelper.isLoaded();
    }

    /**
     * Billing for the rewarded placement, or with no ad placement when it is null. A wrapper
     * already in the registry is attached instead of loading a new one. If the result is false,
     * the purchase button is shown instead.
     */
    protected boolean startBilling( String rewardedPlacement )
    {
        // The registry is consulted only for a non-null placement; a null placement goes to
        // initBilling, which marks the config ready.
        RewardedAdWrapper preloaded = rewardedPlacement == null ? null : RewardedAdRegistry.get( rewardedPlacement );
        return preloaded != null ? attachBilling( preloaded ) : initBilling( rewardedPlacement );
    }

    protected String replacePlaceholders( String template )
    {
        // Any value that has not been computed yet appears as "..." in the text. The link
        // placeholders hold HTML anchors, so the result is meant for Html.fromHtml.
        return template
                .replace( "%price_per_period%", this.pricePerPeriod )
                .replace( "%price_ratio%", this.priceRatio )
                .replace( "%pro_period_length%", this.proPeriodLength )
                .replace( "%pro_period_length_number%", this.proPeriodNumber )
                .replace( "%pro_period_length_unit%", this.proPeriodUnit )
                .replace( "%trial_length%", this.trialLength )
                .replace( "%terms_of_service%", this.termsOfServiceLink )
                .replace( "%privacy_policy%", this.privacyPolicyLink )
                .replace( "%rewarded_period_length%", this.rewardPeriodLength );
    }

    /**
     * The config's text for key, or the resource's when the config has none, with placeholders
     * replaced, as HTML.
     */
    protected Spanned configHtml( FirebaseRemoteConfig config, String key, int defaultResId )
    {
        return Html.fromHtml( replacePlaceholders( FileUtils.getStringConfigOrResource( this, config, key, defaultResId ) ) );
    }

    /**
     * No rewarded ad is offered while pro features are unlocked, a rewarded period included.
     */
    protected boolean isRewardedAdDisabled()
    {
        return isProUnlocked();
    }

    protected String getConfigKey()
    {
        // Can be overriden by the sub class
        // Return NULL if this activity doesn't need to wait for a config key.
        return null;
    }

    protected String getSource()
    {
        // An empty source makes every source-suffixed event name end in "_".
        if( getIntent() != null && getIntent().hasExtra( "EXTRA_SOURCE" ) )
        {
            return getIntent().getStringExtra( "EXTRA_SOURCE" );
        }

        return "";
    }
}
