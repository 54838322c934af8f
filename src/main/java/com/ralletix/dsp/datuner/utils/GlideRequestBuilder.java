package com.ralletix.dsp.datuner.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Subclass that overrides the chainable builder methods only to narrow their return type, so
 * chained calls keep the GlideRequestBuilder type. Each override delegates to the superclass and
 * casts the result. The cast holds only while the superclass returns an object of this runtime
 * class, otherwise a ClassCastException is thrown.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
{
	/**
	 * Package-private, so instances are created in this package, as GlideRequestManager.c does.
	 */
	GlideRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> r0(@Nullable r3.h_2<TranscodeType> requestListener) {
		return (GlideRequestBuilder<TranscodeType>) super.r0(requestListener);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> a(@NonNull r3.a_2<?> requestOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> clone() {
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> d(@Nullable Class<?> resourceClass) {
		return (GlideRequestBuilder<TranscodeType>) super.d(resourceClass);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> e(@Nullable c3.j_2 transitionOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.e(transitionOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> f(@Nullable j3.n_2 strategy) {
		return (GlideRequestBuilder<TranscodeType>) super.f(strategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> g(int value) {
		return (GlideRequestBuilder<TranscodeType>) super.g(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> h(@NonNull a3.b_2 value) {
		return (GlideRequestBuilder<TranscodeType>) super.h(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> F0(@Nullable r3.h_2<TranscodeType> targetListener) {
		return (GlideRequestBuilder<TranscodeType>) super.F0(targetListener);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> G0(@Nullable Uri uri) {
		return (GlideRequestBuilder<TranscodeType>) super.G0(uri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> H0(@Nullable Object model) {
		return (GlideRequestBuilder<TranscodeType>) super.H0(model);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> I0(@Nullable String string) {
		return (GlideRequestBuilder<TranscodeType>) super.I0(string);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> O() {
		return (GlideRequestBuilder<TranscodeType>) super.O();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> P() {
		return (GlideRequestBuilder<TranscodeType>) super.P();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> Q() {
		return (GlideRequestBuilder<TranscodeType>) super.Q();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> R() {
		return (GlideRequestBuilder<TranscodeType>) super.R();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> U(int width, int height) {
		return (GlideRequestBuilder<TranscodeType>) super.U(width, height);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> W(int value) {
		return (GlideRequestBuilder<TranscodeType>) super.W(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> Y(@NonNull com.bumptech.glide.h_2 value) {
		return (GlideRequestBuilder<TranscodeType>) super.Y(value);
	}

	@NonNull
	@Override
	public <Y> GlideRequestBuilder<TranscodeType> g0(@NonNull a3.g_2<Y> key, @NonNull Y value) {
		return (GlideRequestBuilder<TranscodeType>) super.g0(key, value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> h0(@NonNull a3.f_2 key) {
		return (GlideRequestBuilder<TranscodeType>) super.h0(key);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> i0(float sizeMultiplier) {
		return (GlideRequestBuilder<TranscodeType>) super.i0(sizeMultiplier);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> j0(boolean skipMemoryCache) {
		return (GlideRequestBuilder<TranscodeType>) super.j0(skipMemoryCache);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> k0(@Nullable Resources.Theme theme) {
		return (GlideRequestBuilder<TranscodeType>) super.k0(theme);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> l0(@NonNull a3.l_2<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.l0(transformation);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> P0(@NonNull com.bumptech.glide.n_2<?, ? super TranscodeType> transitionOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.P0(transitionOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> q0(boolean cloneOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.q0(cloneOptions);
	}
}
