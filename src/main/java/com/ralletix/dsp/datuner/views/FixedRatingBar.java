/*
 * Rebuilds the rating bar's progress drawable at construction so that each star bitmap is painted
 * by a repeating bitmap shader inside a rounded rectangle, with the progress layers wrapped in
 * horizontal clips. wrapProgressDrawable walks the drawable tree recursively and keeps the first
 * bitmap it meets in starBitmap. onMeasure then sets the width to that bitmap's width times the
 * star count.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.cyrolin.dsp.datuna.R;

/**
 * Rating bar that draws its star bitmaps as repeating shader drawables and measures its width
 *  from the star bitmap.
 */
public class FixedRatingBar extends AppCompatRatingBar
{
    private Bitmap starBitmap;

    public FixedRatingBar(Context context)
    {
        // Every constructor chains down to the three-argument one with the ratingBarStyle
        // attribute, so all of them run fixProgressDrawable.
        this(context, null);
    }

    public FixedRatingBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.ratingBarStyle);
    }

    public FixedRatingBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Replace the progress drawable with tiled versions
        fixProgressDrawable();
    }

    private BitmapDrawable toBitmapDrawable(Drawable drawable)
    {
        // The width is 2 pixels wider than the intrinsic width, leaving a transparent strip on the
        // right that the repeat tiling turns into a gap between stars. An intrinsic height of 0 or
        // -1 makes createBitmap throw.
        Bitmap bitmap= Bitmap.createBitmap(drawable.getIntrinsicWidth() + 2, drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void fixProgressDrawable()
    {
        final Drawable originalDrawable = getProgressDrawable();
        // The cast holds when the current progress drawable is a LayerDrawable, since that branch
        // returns a new LayerDrawable.
        final LayerDrawable wrapped = (LayerDrawable)wrapProgressDrawable(originalDrawable, false);
        setProgressDrawable(wrapped);
    }

    private Drawable wrapProgressDrawable(Drawable originalDrawable, boolean clip)
    {
        Drawable wrapped;
        // From API 23 a DrawableWrapper is kept and only its inner drawable replaced, with the
        // same clip flag carried down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && originalDrawable instanceof DrawableWrapper) {
            // Wrap the inner drawable in place.
            DrawableWrapper wrapper = (DrawableWrapper) originalDrawable;
            Drawable inner = wrapper.getDrawable();
            if (inner != null) {
                Drawable newInner = wrapProgressDrawable(inner, clip);
                wrapper.setDrawable(newInner);
            }
            wrapped = originalDrawable;
        } else if (originalDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) originalDrawable;
            int n = layerDrawable.getNumberOfLayers();
            Drawable[] drawables = new Drawable[n];
            for (int i = 0; i < n; i++) {
                int id = layerDrawable.getId(i);
                Drawable inner = layerDrawable.getDrawable(i);
                // Only the progress and secondaryProgress layers are clipped to show the filled
                // fraction; other layers are tiled unclipped across the full width.
                boolean clipInner = (id == android.R.id.progress || id == android.R.id.secondaryProgress);
                drawables[i] = wrapProgressDrawable(inner, clipInner);
            }
            wrapped = new LayerDrawable(drawables);
            // Copies the layer ids so the progress layers can still be found by id.
            for (int i = 0; i < n; i++) {
                ((LayerDrawable) wrapped).setId(i, layerDrawable.getId(i));
            }
        } else if (originalDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) originalDrawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Keeps the first bitmap in traversal order; later layers do not replace it.
            if (starBitmap == null) {
              starBitmap = bitmap;
            }
            ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());
            // REPEAT tiles the star horizontally across the bar and CLAMP extends the edge pixels
            // vertically, so one bitmap covers every star.
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            // Copies the color filter so that any tint on the original bitmap drawable still
            // applies.
            shapeDrawable.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
            // A ClipDrawable with START gravity shows a part that grows from the start edge with
            // its level.
            wrapped = clip ? new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL) : shapeDrawable;
        } else {
            // Fall back to rendering the drawable into a bitmap first.
            wrapped = toBitmapDrawable(originalDrawable);
            // The rendered copy is a BitmapDrawable, so this recursion ends in the bitmap branch
            // after one step.
            wrapped = wrapProgressDrawable(wrapped, clip);
        }
        return wrapped;
    }

    private Shape getDrawableShape()
    {
        // The eight values are x and y radii for the four corners, 5 pixels each.
        final float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        return new RoundRectShape(roundedCorners, null, null);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super.onMeasure call must be done first, to set the height
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resolve size and state for width.
        if (starBitmap != null)
        {
            // Five stars with a 48-pixel bitmap ask for 240 pixels, which resolveSizeAndState fits
            // to the parent's spec; without a bitmap the width measured by super stays.
            int width = this.starBitmap.getWidth() * getNumStars();
            setMeasuredDimension(View.resolveSizeAndState(width, widthMeasureSpec, 0), getMeasuredHeight());
        }
    }
}
