/*
 * Runs a three-page onboarding upsell that offers a free trial. The "nue_show_new_design" flag
 * chooses between texts and colors from Firebase Remote Config and a fixed new design. onCreate
 * marks the screen as seen in SharedPreferences, and shouldShowNue reads that mark together with
 * the entitlement state. The progress bar gives way to the content only after onLoadResult and at
 * least one of the billing, product or offering callbacks have fired. When an entitlement appears
 * or the close button is tapped, the screen hands over to PromptForPermissionsActivity; leaving it
 * any other way finishes it in onStop.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.ralletix.dsp.datuner.billing.Entitlements;
import com.ralletix.dsp.datuner.fragments.CloseListener;
import com.ralletix.dsp.datuner.fragments.NuePageFragment;
import com.ralletix.dsp.datuner.utils.Analytics;
import com.ralletix.dsp.datuner.utils.RemoteConfigHelper;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.d1;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

public class NueUpsellActivity extends IapBaseActivity implements CloseListener {

  /**
   * Private preference file that holds only the has-seen flag, which hasSeenNue reads and markSeen
   * writes.
   */
  private static final String PREFERENCES_NAME = "NueUpsellActivity";
  private static final String PREFS_KEY_HAS_SEEN = "PREFS_KEY_HAS_SEEN";

  View mContent;

  View mContentElements;

  ViewPager mPager;

  WormDotsIndicator mPagerIndicator;

  Button mStartTrialButton;

  TextView mBottomText;

  View mProgressBar;

  private NuePagerAdapter pagerAdapter;
  /**
   * pageLoaded and contentLoaded together gate revealWhenReady, trialStarted makes the entitlement
   * hand-off run once, trialRequested marks a trial begun from the button, and closeOnStop decides
   * whether onStop finishes the screen.
   */
  private boolean pageLoaded;
  private boolean contentLoaded;
  private boolean trialStarted;
  private boolean trialRequested;
  private boolean closeOnStop = true;
  /**
   * Label of the visible page, "1" to "3", appended to analytics event names; it starts at "1" to
   * match position 0.
   */
  private String currentPageLabel = "1";
  /**
   * The pager that was last given the page-change listener, compared in setupPager so that a
   * repeat call with the same pager skips that step.
   */
  private ViewPager listenedPager;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_nue;
  }

  @Override
  public void onBackPressed() {
    if(mPager.getCurrentItem() > 0) {
      mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }
  }

  /**
   * Rebuilds the adapter and re-points the indicator on every call, because applyTheme may swap
   * the layout and with it the object in mPager.
   */
  private void setupPager() {
    FirebaseRemoteConfig remoteConfig = getRemoteConfig();
    pagerAdapter = new NuePagerAdapter(this, getSupportFragmentManager(), remoteConfig);
    mPager.setAdapter(pagerAdapter);

    mPagerIndicator.setViewPager(mPager);
    // Only a pager not seen before, such as one bound after the new-design layout replaces the old
    // one, receives the listener.
    if(mPager != listenedPager) {
    listenedPager = mPager;
    mPager.a(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Positions 0, 1 and 2 map to the labels "1" to "3". For example, selecting position 2
        // tracks "nue_saw_screen_3", and a later button tap then tracks "..._from_page_3". Any
        // other position gives "UNKNOWN".
        switch(position) {
          case 0:
            currentPageLabel = "1";
            break;
          case 1:
            currentPageLabel = "2";
            break;
          case 2:
            currentPageLabel = "3";
            break;
          default:
            currentPageLabel = "UNKNOWN";
            break;
        }
        Analytics.track("nue_saw_screen_" + currentPageLabel);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    }
    int strokeDotsIndicatorColor;
    // The old design reads the stroke color through RemoteConfigHelper under
    // "nue_page_indicator_dots_stroke" with R.color.dots_stroke passed in; the new design ignores
    // remote config.
    if(!RemoteConfigHelper.getBoolean(remoteConfig, "nue_show_new_design", false)) {
      strokeDotsIndicatorColor = RemoteConfigHelper.getColor(this, remoteConfig, "nue_page_indicator_dots_stroke", R.color.dots_stroke);
    } else {
      strokeDotsIndicatorColor = ContextCompat.getColor(this, R.color.nue_new_design_dots_color);
    }
    mPagerIndicator.setStrokeDotsIndicatorColor(strokeDotsIndicatorColor);
  }

  void onClickStartTrialButton() {
    // Set before startTrial so that the later entitlement hand-off knows the trial came from this
    // button and sends the trial events.
    trialRequested = true;
    Analytics.track("nue_clicked_start_trial_button");
    Analytics.track("nue_clicked_start_trial_button_from_page_" + currentPageLabel);
    startTrial();
  }

  public static Intent newIntent(Context context) {
    return new Intent(context, NueUpsellActivity.class);
  }

  /**
   * Only users without an entitlement who have never opened the screen qualify; because onCreate
   * marks it seen, this returns false after the first opening.
   */
  public static boolean shouldShowNue(Context context) {
    if(Entitlements.isEntitled()) {
      return false;
    } else {
      return !hasSeenNue(context);
    }

  }

  public static boolean hasSeenNue(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Defaults to false when the flag was never written, so a fresh install counts as not seen.
    return prefs.getBoolean(PREFS_KEY_HAS_SEEN, false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Marked seen before any loading, so even a screen closed before its content appears makes
    // shouldShowNue return false afterwards.
    markSeen(this);
    Analytics.track("nue_opened");
    TunerActivity.setPromptSuppressed(this, false);
    TunerActivity.setDisplayLocked(this, false);
    getAppComponent().initialize();
    initBilling();
    // applyTheme runs before loadContent, so the layout and pager are styled while the progress
    // bar is still showing.
    applyTheme();
    loadContent();
  }

  @Override
  protected boolean shouldLoadOffering() {
    return true;
  }

  /**
   * Any one of the three content callbacks fills the content half of revealWhenReady; the page
   * half comes from onLoadResult.
   */
  @Override
  protected void onBillingReady() {
    contentLoaded = true;
    revealWhenReady();
  }

  @Override
  protected void onProductsLoaded() {
    contentLoaded = true;
    revealWhenReady();
  }

  @Override
  protected void onOfferingLoaded() {
    contentLoaded = true;
    revealWhenReady();
  }

  @Override
  protected void onEntitlementCheck() {
    // trialStarted makes the hand-off happen once, even though onResume runs the same check.
    // closeOnStop is cleared first so that the onStop that follows the hand-off skips its close
    // path.
    if(!trialStarted) {
      if(Entitlements.isEntitled()) {
        trialStarted = true;
        // Trial analytics are sent only when the user tapped the button on this screen; an
        // entitlement that came any other way opens the prompt without them.
        if(trialRequested) {
          Analytics.track("started_free_trial");
          Analytics.track("started_free_trial_from_nue");
          Analytics.track("started_free_trial_from_nue_page_" + currentPageLabel);
        }
        closeOnStop = false;
        openPermissionsPrompt();
      }
    }
  }

  @Override
  protected void onLoadResult(boolean success) {
    // pageLoaded is set even on failure, so the screen still reveals with the theme applied in
    // onCreate; on success the theme is rebuilt from the config as it stands at this point.
    pageLoaded = true;
    if(success) {
      applyTheme();
    }
    revealWhenReady();
  }

  private void revealWhenReady() {
    // Both flags must be set, in either order, while the screen is not finishing. For example,
    // billing ready first sets contentLoaded, and onLoadResult then sets pageLoaded and triggers
    // the reveal.
    if(!isFinishing() && pageLoaded && contentLoaded) {
      // The reveal is posted on mBottomText with a 1 ms delay, so it runs after the current
      // callback returns; the activity may finish in between, so showContentIfActive checks again.
      mBottomText.postDelayed(() -> showContentIfActive(), 1);
    }
  }

  public void showContentIfActive() {
    if(isFinishing()) {
      return;
    }
    showContent();
  }

  private void showContent() {
    mProgressBar.setVisibility(View.GONE);
    mContentElements.setVisibility(View.VISIBLE);
  }

  private void applyTheme() {
    FirebaseRemoteConfig remoteConfig = getRemoteConfig();
    // The flag must be read before any view is touched, because setContentView followed by
    // ButterKnife.bind points every bound field at the views of the new layout.
    boolean newNueDesign = RemoteConfigHelper.getBoolean(remoteConfig, "nue_show_new_design", false);

    if(newNueDesign) {
      setContentView(R.layout.activity_nue_new_design);
      ButterKnife.bind(this);
    }

    // setStatusBarColor exists only from API 21 onward, so older devices keep their default status
    // bar.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int statusBarColor;
      if(!newNueDesign) {
        statusBarColor = RemoteConfigHelper.getColor(this, remoteConfig, "nue_status_bar_color", R.color.light_status_bar);
      } else {
        statusBarColor = ContextCompat.getColor(this, R.color.nue_new_design_status_color);
      }
      Window window = getWindow();
      window.setStatusBarColor(statusBarColor);
    }

    int backgroundColor;
    if(!newNueDesign) {
      backgroundColor = RemoteConfigHelper.getColor(this, remoteConfig, "nue_background_color", R.color.light_bg);
    } else {
      backgroundColor = Color.WHITE;
    }
    mContent.setBackgroundColor(backgroundColor);

    String buttonText = RemoteConfigHelper.getString(this, remoteConfig, "nue_button_text", R.string.free_trial_button);
    mStartTrialButton.setText(buttonText);

    int buttonColorInt;

    if(!newNueDesign) {
      buttonColorInt = RemoteConfigHelper.getColor(this, remoteConfig, "nue_button_color", R.color.feature_blue);
    } else {
      buttonColorInt = ContextCompat.getColor(this, R.color.nue_new_design_button_color);
    }

    Drawable background = mStartTrialButton.getBackground();
    DrawableCompat.b(background, buttonColorInt);

    // White is the text color for the new design; the old design replaces it with a color from
    // remote config.
    int buttonTextColor = Color.WHITE;
    if(!newNueDesign) {
      buttonTextColor = RemoteConfigHelper.getColor(this, remoteConfig, "nue_button_text_color", R.color.button_text);
    }
    mStartTrialButton.setTextColor(buttonTextColor);

    int bottomTextColor;
    if(!newNueDesign) {
      bottomTextColor = RemoteConfigHelper.getColor(this, remoteConfig, "nue_bottom_text_color", R.color.secondary_text);
    } else {
      bottomTextColor = ContextCompat.getColor(this, R.color.secondary_text);
    }

    // The active indicator dots take the button color, so the two always match.
    mPagerIndicator.setDotIndicatorColor(buttonColorInt);
    mBottomText.setTextColor(bottomTextColor);

    // setupPager runs last so that the pager and indicator it sets up belong to the layout just
    // bound.
    setupPager();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Catches an entitlement that already exists when the screen returns to the foreground;
    // trialStarted keeps this check and onEntitlementCheck from both firing.
    if(Entitlements.isEntitled()) {
      if(!trialStarted) {
        trialStarted = true;
        if(trialRequested) {
          Analytics.track("started_free_trial");
          Analytics.track("started_free_trial_from_nue");
          Analytics.track("started_free_trial_from_nue_page_" + currentPageLabel);
        }
        closeOnStop = false;
        openPermissionsPrompt();
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen without going on closes it for good.
    if(!isChangingConfigurations() && closeOnStop) {
      closeOnStop = false;
      d1.a("ClosedWithoutLeavingNue", "true");
      finish();
    }
  }

  private void openPermissionsPrompt() {
    Intent intent = PromptForPermissionsActivity.newIntent(this);
    startActivity(intent);
    // Finishing here removes the upsell from the back stack, so pressing back in the permissions
    // prompt does not return to it.
    finish();
  }

  private static void markSeen(Context context) {
    SharedPreferences.Editor editor =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    editor.putBoolean(PREFS_KEY_HAS_SEEN, true);
    // apply writes to disk in the background, but hasSeenNue sees the new value in memory at once.
    editor.apply();
  }

  @Override
  public void onCloseClicked() {
    Analytics.track("nue_clicked_close_button");
    // Closing skips the trial analytics and goes straight to the permissions prompt, clearing
    // closeOnStop as the entitlement path does.
    closeOnStop = false;
    openPermissionsPrompt();
  }

  /**
   * Builds each of the three pages on demand from the remote config it was given, using the
   * activity as its context.
   */
  static class NuePagerAdapter extends androidx.fragment.app.j_2 {

    private FirebaseRemoteConfig remoteConfig;
    private Context appContext;

    NuePagerAdapter(Context context, FragmentManager fm, FirebaseRemoteConfig remoteConfig) {
      super(fm);
      this.appContext = context;
      this.remoteConfig = remoteConfig;
    }

    @Override
    public int getCount() {
      return 3;
    }

    @Override
    public Fragment getItem(int position) {
      boolean reDesign = RemoteConfigHelper.getBoolean(remoteConfig, "nue_show_new_design", false);

      String imageUrl = null;
      String titleString;
      String descriptionString;
      int titleColorResId;
      int paragraphColorResId;
      int closeColorResId;
      // In the new design all three colors are Color.WHITE and no image URL is read, so every page
      // uses its bundled drawable.
      if(!reDesign) {
        titleColorResId = RemoteConfigHelper.getColor(appContext, remoteConfig, "nue_title_color", R.color.primary_text);
        paragraphColorResId = RemoteConfigHelper.getColor(appContext, remoteConfig, "nue_subtitle_color", R.color.primary_text);
        closeColorResId = RemoteConfigHelper.getColor(appContext, remoteConfig, "nue_close_button_color", R.color.light_gray);
      } else {
        titleColorResId = Color.WHITE;
        paragraphColorResId = Color.WHITE;
        closeColorResId = Color.WHITE;
      }
      switch(position) {
        case 0:
          if(!reDesign) {
            imageUrl = remoteConfig.getString("nue_image_url_p1");
          }
          titleString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_title_p1", R.string.up_sell_nue_p1_title);
          descriptionString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_subtitle_p1", R.string.up_sell_nue_p1_paragraph);
          // An empty or missing URL falls back to the page's drawable; for example, the old design
          // with an empty "nue_image_url_p1" gives R.drawable.nue_slide_1.
          return TextUtils.isEmpty(imageUrl)
            ? NuePageFragment.newInstanceWithImageRes(titleString, descriptionString, reDesign ? R.drawable.nue_page_1_new_design : R.drawable.nue_slide_1, titleColorResId, paragraphColorResId, false, closeColorResId, reDesign)
            : NuePageFragment.newInstanceWithImageUrl(titleString, descriptionString, imageUrl, titleColorResId, paragraphColorResId, false, closeColorResId, reDesign);
        case 1:
          if(!reDesign) {
            imageUrl = remoteConfig.getString("nue_image_url_p2");
          }
          titleString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_title_p2", R.string.up_sell_nue_p2_title);
          descriptionString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_subtitle_p2", R.string.up_sell_nue_p2_paragraph);
          return TextUtils.isEmpty(imageUrl)
            ? NuePageFragment.newInstanceWithImageRes(titleString, descriptionString, reDesign ? R.drawable.nue_page_2_new_design : R.drawable.nue_slide_2, titleColorResId, paragraphColorResId, false, closeColorResId, reDesign)
            : NuePageFragment.newInstanceWithImageUrl(titleString, descriptionString, imageUrl, titleColorResId, paragraphColorResId, false, closeColorResId, reDesign);
        case 2:
          if(!reDesign) {
            imageUrl = remoteConfig.getString("nue_image_url_p3");
          }
          titleString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_title_p3", R.string.up_sell_nue_p3_title);
          descriptionString = RemoteConfigHelper.getString(appContext, remoteConfig, "nue_subtitle_p3", R.string.up_sell_nue_p3_paragraph);
          // Only the last page passes true as the sixth argument to NuePageFragment.
          return TextUtils.isEmpty(imageUrl)
            ? NuePageFragment.newInstanceWithImageRes(titleString, descriptionString, reDesign ? R.drawable.nue_page_3_new_design : R.drawable.nue_slide_3, titleColorResId, paragraphColorResId, true, closeColorResId, reDesign)
            : NuePageFragment.newInstanceWithImageUrl(titleString, descriptionString, imageUrl, titleColorResId, paragraphColorResId, true, closeColorResId, reDesign);
        default:
          // getCount returns 3, so this is reached only for a position outside 0 to 2.
          throw new IllegalStateException(String.format("There is no page %d for Splash.", position));
      }
    }
  }
}
