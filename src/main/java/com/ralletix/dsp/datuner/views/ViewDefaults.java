/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.ralletix.dsp.datuner.views;

final public class ViewDefaults {
}
