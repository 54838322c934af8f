/*
 * Plain holder of two float coordinates that Gson serializes under the keys "x" and "y".
 */
package com.ralletix.dsp.datuner.utils;

public class PointF {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("x")
    public float xCoord = 0;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("y")
    public float yCoord = 0;
}
