/*
 * An empty final class that declares no fields or methods.
 */
package com.ralletix.dsp.datuner.views;

public final class ViewHelpers {
}
