/*
 * Extends Glide's request manager so the builders it hands out are GlideRequestBuilder instances
 * and the options it stores are GlideRequestOptions. The as override builds the subclass builder
 * that the other overrides then cast to, and setRequestOptions converts plain options before
 * passing them on.
 */
package com.ralletix.dsp.datuner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public class GlideRequestManager extends RequestManager
{
	public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@NonNull
	@Override
	public GlideRequestManager addDefaultRequestListener(@NonNull com.bumptech.glide.request.RequestListener<Object> requestListener) {
		// The cast assumes the superclass returns this same manager, which keeps the subclass type
		// for chained calls.
		return (GlideRequestManager)super.addDefaultRequestListener(requestListener);
	}

	@NonNull
	@Override
	public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Builds the subclass directly instead of calling super. The casts in asBitmap, asDrawable,
		// loadUri and load assume the superclass creates its builders through this method.
		return new GlideRequestBuilder<>(glide, this, resourceClass, context);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Bitmap> asBitmap() {
		// Works only because as returns GlideRequestBuilder; asDrawable below depends on the same
		// thing.
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> asDrawable() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}

	@NonNull
	public GlideRequestBuilder<Drawable> loadUri(@NonNull Uri uri) {
		// Not an override: a typed entry point that delegates to load(Uri).
		return (GlideRequestBuilder<Drawable>) super.load(uri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
		return (GlideRequestBuilder<Drawable>) super.load(model);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> load(@Nullable String string) {
		return (GlideRequestBuilder<Drawable>) super.load(string);
	}

	@Override
	protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
		// Options already of the subclass are passed through as given; any other RequestOptions
		// are copied onto a fresh GlideRequestOptions through apply, so their settings carry over
		// into the subclass type.
		if (requestOptions instanceof GlideRequestOptions)
		{
			super.setRequestOptions(requestOptions);
		}
		else
		{
			super.setRequestOptions(new GlideRequestOptions().apply(requestOptions));
		}
	}
}
