/*
 * Subclasses Glide's request builder so that every chained option call returns this subclass
 * instead of the base type. Each override hands the option to the superclass and casts the builder
 * it returns back to GlideRequestBuilder, so the casts assume the superclass returns this builder
 * or a copy of it. Instances come from GlideRequestManager.as, which calls the package-private
 * constructor, so callers get them from the manager.
 */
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

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
{
	/**
	 * Package-private, so only code in this package can create one; GlideRequestManager.as passes
	 * itself as the manager along with the resource class to decode into.
	 */
	GlideRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> addListener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
		// Appends a listener to any already registered, unlike listener below, which replaces
		// them.
		return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> clone() {
		// Gives a copy that can take further options without changing this builder; the cast holds
		// only while the copy keeps this builder's runtime class.
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> decode(@Nullable Class<?> resourceClass) {
		return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@Nullable com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
		return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> downsample(@Nullable com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
		return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> error(int value) {
		// The int is a resource id for the drawable shown when the load fails; placeholder below
		// takes the same kind of id for the image shown while loading.
		return (GlideRequestBuilder<TranscodeType>) super.error(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> format(@NonNull com.bumptech.glide.load.DecodeFormat value) {
		return (GlideRequestBuilder<TranscodeType>) super.format(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> listener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> targetListener) {
		return (GlideRequestBuilder<TranscodeType>) super.listener(targetListener);
	}

	@Nullable
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
		// The three load overloads are picked at compile time by the argument's static type, so a
		// Uri held in an Object variable goes to load(Object) instead.
		return (GlideRequestBuilder<TranscodeType>) super.load(uri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
		return (GlideRequestBuilder<TranscodeType>) super.load(model);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
		return (GlideRequestBuilder<TranscodeType>) super.load(string);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCircleCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> override(int width, int height) {
		// Width and height are pixel sizes that replace the size Glide would otherwise take from
		// the target.
		return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> placeholder(int value) {
		return (GlideRequestBuilder<TranscodeType>) super.placeholder(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority value) {
		return (GlideRequestBuilder<TranscodeType>) super.priority(value);
	}

	@NonNull
	@Override
	public <Y> GlideRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y> key, @NonNull Y value) {
		// The shared type parameter Y makes the compiler reject a value whose type does not match
		// the option key.
		return (GlideRequestBuilder<TranscodeType>) super.set(key, value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key key) {
		return (GlideRequestBuilder<TranscodeType>) super.signature(key);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		// Glide accepts multipliers from 0 to 1 only and throws outside that range; 0.5 loads at
		// half the target size.
		return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
		return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> theme(@Nullable Resources.Theme theme) {
		return (GlideRequestBuilder<TranscodeType>) super.theme(theme);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> transition(@NonNull com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
		// The bound ? super TranscodeType lets a transition written for a supertype, such as
		// Object, apply to this builder's resource type.
		return (GlideRequestBuilder<TranscodeType>) super.transition(transitionOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
		return (GlideRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
	}
}
