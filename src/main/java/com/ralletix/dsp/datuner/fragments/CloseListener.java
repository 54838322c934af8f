package com.ralletix.dsp.datuner.fragments;

/**
 * Told when a page's close button is tapped; NuePageFragment looks for it on its parent fragment
 * first, then on its activity.
 */
public interface CloseListener {
    void onCloseClicked();
}
