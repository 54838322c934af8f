package com.ralletix.dsp.datuner.views;

/**
 * Declared final with no members, so it holds no state or behaviour.
 */
public final class PlaceholderMarker {}
