package com.ralletix.dsp.datuner.utils;

/**
 * A separate class from android.graphics.PointF. Both coordinates start at 0.
 */
public class PointF {
    @kc.a_2
    @kc.c_2("x")
    public float xCoord = 0;

    @kc.a_2
    @kc.c_2("y")
    public float yCoord = 0;
}
