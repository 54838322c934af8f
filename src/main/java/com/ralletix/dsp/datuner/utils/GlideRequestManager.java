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

/**
 * Request manager whose builders are GlideRequestBuilder and whose options are always passed on as
 * GlideRequestOptions.
 */
public class GlideRequestManager extends RequestManager
{
	public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@NonNull
	@Override
	public GlideRequestManager b(@NonNull r3.h_2<Object> requestListener) {
		return (GlideRequestManager)super.b(requestListener);
	}

	@NonNull
	@Override
	public <ResourceType> GlideRequestBuilder<ResourceType> c(@NonNull Class<ResourceType> resourceClass) {
		// Builds the subclass directly instead of calling super. The casts in k, l, loadUri, s and
		// t assume the superclass creates its builders through this method.
		return new GlideRequestBuilder<>(b, this, resourceClass, c);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Bitmap> k() {
		return (GlideRequestBuilder<Bitmap>) super.k();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> l() {
		return (GlideRequestBuilder<Drawable>) super.l();
	}

	@NonNull
	public GlideRequestBuilder<Drawable> loadUri(@NonNull Uri uri) {
		// Not an override: a typed entry point that delegates to r.
		return (GlideRequestBuilder<Drawable>) super.r(uri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> s(@Nullable Object model) {
		return (GlideRequestBuilder<Drawable>) super.s(model);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<Drawable> t(@Nullable String string) {
		return (GlideRequestBuilder<Drawable>) super.t(string);
	}

	@Override
	protected void y(@NonNull r3.i_2 requestOptions) {
		// Options of another type are wrapped in a new GlideRequestOptions, so the superclass only
		// ever receives that type from here.
		if (requestOptions instanceof GlideRequestOptions)
		{
			super.y(requestOptions);
		}
		else
		{
			super.y(new GlideRequestOptions().a(requestOptions));
		}
	}
}
