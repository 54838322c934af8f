/*
 * Declares an empty final class that has no fields or methods.
 */
package com.ralletix.dsp.datuner.views;

public final class EmptyClassL
{
}
