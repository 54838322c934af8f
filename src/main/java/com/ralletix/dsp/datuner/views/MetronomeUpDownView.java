/*
 * Vertical SwipeView that scrolls through a caller-supplied list of UpDownValue entries. Each
 * entry is drawn as a bitmap when one is available and as its toString text otherwise. setValues
 * must be called first, since drawItem, setValue and getCurrentValue all index into that list;
 * only the editor preview fills the list itself. The Paint colour holds the theme text colour from
 * setTheme and is the base of every item's faded tint. The nested classes supply plain number
 * entries and rhythm icons, which are rendered once into a bitmap cache shared across instances.
 */
package com.ralletix.dsp.datuner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.RhythmResources;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

import java.util.ArrayList;
import java.util.List;

public class MetronomeUpDownView extends SwipeView {
    private Paint       paint;

    private List<UpDownValue> values;

    public MetronomeUpDownView(Context context) {
        super(context);
        setupGestureDetector();
    }

    private void setupGestureDetector() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.metronome_up_down_text_size));

        float tickDistance = FileUtils.dpToPx(64, getContext());

        // ValueChangeListener declares no method, so it cannot take a lambda; this call resolves
        // to the inherited SwipeView overload and routes index changes to onValueSelected.
        setListener((value) -> onValueSelected(value));

        setOrientation(LinearLayout.VERTICAL);
        setIncrementOnTap(1);
        setValueDistance(tickDistance);

        // Just to see something in the visual designer preview
        if (isInEditMode()) {
            // Fifty numbered entries, 0 to 49, with the third selected and white text, so the
            // preview shows something without a theme.
            List<UpDownValue> values = new ArrayList<>();
            for (int i = 0; 50 > i; i++) {
                values.add(new MetronomeUpDownView.NumberValue(i));
            }

            setValues(values);
            setValue(values.get(2), false);
            paint.setColor(Color.WHITE);
        }
    }

    private void onValueSelected(int value) {
    }

    private void applyTheme(Theme theme) {
        // drawItem reads this colour back as the base for every item; until it is set, the Paint
        // keeps its default black.
        paint.setColor(theme.mMetronomeTextColorInt);
    }

    public void setTheme(Theme theme) {
        applyTheme(theme);
        postInvalidate();
    }

    @Override
    protected void drawIndicator(Canvas canvas, float offset) {
    }

    @Override
    protected void drawItem(Canvas canvas, float offset, float x, int index, boolean active, float visibility) {
        float textSize = paint.getTextSize();
        // The theme colour is saved here and restored at the end. Without that, each item would
        // start from the previous item's faded colour, and the alpha would compound.
        int color = paint.getColor();

        // The active item is opaque and the others fade to at most 30%; visibility 0.5 gives alpha
        // 0.15, which is 38 of 255.
        float alpha = active ? 1f : (0.3f * visibility);
        int colorWithAlpha = Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
        paint.setColor(colorWithAlpha);

        // SRC_IN keeps each bitmap pixel's alpha but replaces its colour with the faded theme
        // colour, so icons are tinted like the text.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(colorWithAlpha, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);

        boolean drawText = true;
        UpDownValue value = values.get(index);
        if (value instanceof BitmapValue) {
            Bitmap bitmap = ((BitmapValue) value).getBitmap();
            if (bitmap != null) {
                // The bitmap is centred on offset horizontally and on x vertically.
                canvas.drawBitmap(bitmap, offset - bitmap.getWidth() / 2f, x - bitmap.getHeight() / 2f, paint);
                drawText = false;
            }
        }
        // A BitmapValue whose bitmap is null falls back to text.
        if (drawText) {
            // The baseline is lowered by a third of the text size to centre the text on x.
            canvas.drawText(values.get(index).toString(), offset, x + textSize / 3f, paint);
        }

        paint.setColor(color);
        paint.setColorFilter(null);
    }

    public void setValues(List<UpDownValue> values) {
        this.values = values;
        setValuesCount(values.size());
    }

    public void setValue(UpDownValue value, boolean animate) {
        // indexOf relies on equals, which the value classes shown here do not override. Only the
        // same instance that was passed to setValues is found; any other object gives -1.
        super.setValue(values.indexOf(value), animate);
    }

    public UpDownValue getCurrentValue() {
        // The current index is looked up directly in the list, so setValues must have been called.
        return values.get(super.getValue());
    }

    public void setListener(ValueChangeListener listener) {
    }

    public MetronomeUpDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    public MetronomeUpDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGestureDetector();
    }

    public interface ValueChangeListener {
    }

    public static class NumberValue extends UpDownValue {
        public int value;

        public NumberValue(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public static class IconValue extends BitmapValue {
        // Used to avoid creating a bitmap from a drawable every time
        private static SparseArray<Bitmap> bitmapCache = new SparseArray<>();

        public RhythmResources.BeatNumber icon;
        private Bitmap bitmap;

        public IconValue(Context context, RhythmResources.BeatNumber icon, int subdivisions) {
            this.icon = icon;

            // Lookup is by resource id, so any icons that resolve to the same drawable share one
            // bitmap.
            int resId = RhythmResources.getRhythmDrawable(icon, subdivisions);
            bitmap = bitmapCache.get(resId);
            if (bitmap != null) {
                // Already in cache
                return;
            }

            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // If the drawable cannot be loaded, bitmap stays null, nothing is cached, and drawItem
            // shows toString instead.
            if (drawable != null) {
                // Render at a fixed height of 35dp, keeping the aspect ratio
                float desiredHeight = FileUtils.dpToPx(35, context);

                // Example: a 100 by 50 drawable with 35dp equal to 70 px gives fraction 50/70,
                // width 140 and height 70.
                float fraction = drawable.getIntrinsicHeight() / desiredHeight;
                int scaledWidth = Math.round(drawable.getIntrinsicWidth() / fraction);
                int scaledHeight = Math.round(desiredHeight);

                bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds span the whole bitmap, so the drawable is scaled to fill it.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                // Add to cache
                bitmapCache.append(resId, bitmap);
            }
        }

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public String toString() {
            // This text is shown only when no bitmap could be made; it is the BeatNumber's string
            // form.
            return String.valueOf(icon);
        }
    }

    public abstract static class BitmapValue extends UpDownValue {
        public abstract Bitmap getBitmap();
    }

    public abstract static class UpDownValue {
        @Override
        public abstract String toString();
    }
}
