/*
 * Looks up eight instrument buttons in a SelectInstrumentActivity layout. Each gets a Butter Knife
 * DebouncingOnClickListener that calls the matching click handler on the activity. Each button is
 * kept in a field so that unbind can detach its listener and drop the views and the activity. Each
 * lookup fails if its id is missing from the source view.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SelectInstrumentActivity_ViewBinding implements Unbinder {
  private SelectInstrumentActivity target;

  /**
   * Kept only so that unbind can remove the listener set on this view.
   */
  private View guitarButton;
  private View bassGuitarButton;
  private View ukuleleButton;
  private View pianoButton;
  private View violinButton;
  private View banjoButton;
  private View mandolinButton;
  private View automaticButton;

  public SelectInstrumentActivity_ViewBinding(final SelectInstrumentActivity target, View source) {
    this.target = target;

    // One local is reused for every lookup. The description string names the handler in the
    // failure message when the id is missing.
    View view;
    view = Utils.findRequiredView(source, R.id.buttonGuitar, "method 'onGuitarButtonClicked'");
    guitarButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onGuitarButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonBassGuitar, "method 'onBassGuitarButtonClicked'");
    bassGuitarButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBassGuitarButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonUkulele, "method 'onUkuleleButtonClicked'");
    ukuleleButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUkuleleButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonPiano, "method 'onPianoButtonClicked'");
    pianoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPianoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonViolin, "method 'onViolinButtonClicked'");
    violinButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViolinButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonBanjo, "method 'onBanjoButtonClicked'");
    banjoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanjoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMandolin, "method 'onMandolinButtonClicked'");
    mandolinButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMandolinButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonAutomatic, "method 'onAutomaticButtonClicked'");
    automaticButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAutomaticButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SelectInstrumentActivity target = this.target;
    // A second unbind throws. target is cleared before the views, so a repeated call is caught at
    // this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Removing each listener means a click that arrives after unbind can no longer call into the
    // activity.
    guitarButton.setOnClickListener(null);
    guitarButton = null;
    bassGuitarButton.setOnClickListener(null);
    bassGuitarButton = null;
    ukuleleButton.setOnClickListener(null);
    ukuleleButton = null;
    pianoButton.setOnClickListener(null);
    pianoButton = null;
    violinButton.setOnClickListener(null);
    violinButton = null;
    banjoButton.setOnClickListener(null);
    banjoButton = null;
    mandolinButton.setOnClickListener(null);
    mandolinButton = null;
    automaticButton.setOnClickListener(null);
    automaticButton = null;
  }
}
