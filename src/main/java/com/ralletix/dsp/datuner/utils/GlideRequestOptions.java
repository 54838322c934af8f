package com.ralletix.dsp.datuner.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Request options whose chained calls all return this class
 */
public final class GlideRequestOptions extends r3.i_2 {

    /**
     * Every override here calls the same superclass method and casts the result, so chained calls
     * keep returning GlideRequestOptions. Each cast holds only while the superclass returns an
     * instance of this class. A new override must follow the same pattern, or the chain falls back
     * to the superclass type.
     */
    @Override
    public GlideRequestOptions g(int value) {
        return (GlideRequestOptions) super.g(value);
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @Override
    public GlideRequestOptions R() {
        return (GlideRequestOptions) super.R();
    }

    @Override
    public GlideRequestOptions U(int first, int second) {
        return (GlideRequestOptions) super.U(first, second);
    }

    @Override
    public GlideRequestOptions W(int value) {
        return (GlideRequestOptions) super.W(value);
    }

    @Override
    public GlideRequestOptions Y(com.bumptech.glide.h_2 setting) {
        return (GlideRequestOptions) super.Y(setting);
    }

    @Override
    public <Y> GlideRequestOptions g0(a3.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.g0(option, value);
    }

    @Override
    public GlideRequestOptions h0(a3.f_2 value) {
        return (GlideRequestOptions) super.h0(value);
    }

    @Override
    public GlideRequestOptions i0(float value) {
        return (GlideRequestOptions) super.i0(value);
    }

    @Override
    public GlideRequestOptions j0(boolean flag) {
        return (GlideRequestOptions) super.j0(flag);
    }

    @Override
    public GlideRequestOptions k0(Resources.Theme theme) {
        return (GlideRequestOptions) super.k0(theme);
    }

    @Override
    public GlideRequestOptions l0(a3.l_2<Bitmap> bitmapSetting) {
        return (GlideRequestOptions) super.l0(bitmapSetting);
    }

    @Override
    public GlideRequestOptions q0(boolean flag) {
        return (GlideRequestOptions) super.q0(flag);
    }

    @Override
    public GlideRequestOptions a(r3.a_2<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * The cast needs the copy to keep this runtime class. A plain superclass instance would throw
     * ClassCastException here.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions d(Class<?> type) {
        return (GlideRequestOptions) super.d(type);
    }

    @Override
    public GlideRequestOptions e(c3.j_2 setting) {
        return (GlideRequestOptions) super.e(setting);
    }

    @Override
    public GlideRequestOptions f(j3.n_2 setting) {
        return (GlideRequestOptions) super.f(setting);
    }
}
