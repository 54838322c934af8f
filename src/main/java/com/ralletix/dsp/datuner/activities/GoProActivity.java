/*
 * Builds the intent that opens the pro upgrade screen, and gives BaseGoProActivity this screen's
 * analytics name and layout.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;

import com.cyrolin.dsp.datuna.R;

public class GoProActivity extends BaseGoProActivity {

  public static Intent newIntent(Context context, String offeringId, String source) {
    Intent intent = new Intent(context, GoProActivity.class);
    // Both extras use plain string keys, so anything that reads them must use these exact keys.
    intent.putExtra("EXTRA_SOURCE", source);
    intent.putExtra("EXTRA_OFFERING_ID", offeringId);
    return intent;
  }

  @Override
  protected String getScreenName() {
    return "go_pro";
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_go_pro;
  }
}
