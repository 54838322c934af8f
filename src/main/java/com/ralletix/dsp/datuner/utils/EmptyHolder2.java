/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralletix.dsp.datuner.utils;

public final class EmptyHolder2 {
}
