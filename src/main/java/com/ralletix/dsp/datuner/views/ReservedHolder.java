/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.ralletix.dsp.datuner.views;

public final class ReservedHolder {
}
