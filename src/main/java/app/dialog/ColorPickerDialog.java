/*
 * Shows a modal color chooser drawn entirely by one custom view: a 256-column hue strip on top, a
 * 256×256 shade map below it, and an OK and a Cancel button at the bottom, all laid out in a fixed
 * 276×366 design space and scaled to the view's real size. The view turns touches into a hue or a
 * shade and rebuilds the shade table when the hue's strip color changes. It reports either the
 * chosen color (OK) or the accent color (Cancel) through a listener. The dialog wraps that
 * listener so the report carries the dialog's own key, and then it dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.cyrolin.dsp.datuna.R;

import app.tuner.dsp.AppLog;

/**
 * Dialog that lets the user pick a color from a hue strip and a shade map.
 * The 316 to 356 band holds the OK and Cancel buttons.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Receives the key given to the dialog's constructor together with the reported color.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(String key, int color);
    }
    private ColorPickerDialog.OnColorSelectedListener listener;
    private String key;
    private String title;
    private int initialColor;
    private int accentColor;

    /**
     * Only stores its arguments; the view is built later in onCreate, where initialColor,
     * accentColor and title are read.
     */
    public ColorPickerDialog(Context context, OnColorSelectedListener listener, String key,
            int initialColor, int accentColor, String title) {
        super(context);
        this.listener = listener;
        this.key = key;
        this.initialColor = initialColor;
        this.accentColor = accentColor;
        this.title = title;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create a ColorPickerView and set it as the content view.
        OnColorSelectedListener listener = new OnColorSelectedListener() {
            // The view always reports an empty key, so this wrapper drops it and substitutes the
            // dialog's key before forwarding. It then closes the dialog, so both OK and Cancel end
            // it.
            public void onColorSelected(String key, int color) {
                getListener(ColorPickerDialog.this).onColorSelected(getKey(ColorPickerDialog.this),
                        color);
                dismiss();
            }
        };
        setContentView(new ColorPickerView(getContext(),
                                listener,
                                initialColor,
                                accentColor));
        setTitle(title);
    }

    /**
     * Static accessors the anonymous listener in onCreate uses to reach the dialog's private
     * fields.
     */
    static String getKey(ColorPickerDialog cpd) {
        return cpd.key;
    }
    static OnColorSelectedListener getListener(ColorPickerDialog cpd) {
        return cpd.listener;
    }

    /**
     * All layout and hit testing use the 276×366 design space; drawing multiplies by scaleX/scaleY
     * and touches divide by them. Columns 10..266 hold both the hue strip (rows 0..40) and the
     * shade map (rows 50..306).
     */
    private static class ColorPickerView extends View {
        private Paint paint;

        /**
         * Six 43-entry segments, each ramping one channel in steps of 6 (0..252), give 258
         * entries; onDraw draws only the first 256.
         */
        private final int[] hueColors = new int[258];
        private float hue = 0f;
        private int touchX = 0;
        private int touchY = 0;
        private int currentColor;
        /**
         * Indexed as row * 256 + column: row 0 runs from white to the hue color, and row j scales
         * row 0 by (255 − j)/255 toward black.
         */
        private int[] gradientColors = new int[65536];
        private float viewWidth = 0;
        private float viewHeight = 0;
        private final float designWidth = 276;
        private final float designHeight = 366;
        private float scaleX = 1;
        private float scaleY = 1;
        // Scale factor
        private float scale = (scaleX + scaleY) / 2;
        private int[] shades = new int[256];
        private int[] gradientPair = new int[2];
        private Shader[] shaders = new Shader[256];
        private boolean gradientsDirty;
        /**
         * -1 is opaque white, which getHueColor never returns because every branch leaves one
         * channel at 0, so the first updateGradients call always builds the table.
         */
        private int lastHueColor = -1;
        /**
         * No hue from colorToHSV equals -1, so the first onDraw always runs its hue-change block.
         */
        private float lastHue = -1;
        private int lastSelectedColor = -1;
        private OnColorSelectedListener listener;
        private int accentColor;
        private int okTextColor;
        private int cancelTextColor;

        ColorPickerView(Context context, OnColorSelectedListener listener, int initColor,
                int aColor) {
            super(context);
            this.listener = listener;
            accentColor = aColor;
            // A channel sum below 384 counts as a dark background and gets white text. For
            // example, accent rgb(0, 150, 136) sums to 286, so the Cancel label is white.
            cancelTextColor = Color.red(accentColor) + Color.green(accentColor)
                            + Color.blue(accentColor) < 384 ? Color.WHITE : Color.BLACK;
            float[] hsv = new float[3];
            // Only the hue of the initial color is kept; the color itself survives only as
            // currentColor for the OK button until a shade is touched.
            Color.colorToHSV(initColor, hsv);
            hue = hsv[0];
            // Must follow the hue assignment, because updateGradients derives the whole table from
            // the current hue.
            updateGradients();
            currentColor = initColor;
            // Text will switch to black if the average rgb value for the background color is => half
            okTextColor = (Color.red(currentColor)
                  + Color.green(currentColor) + Color.blue(currentColor) < 384)
                          ? Color.WHITE : Color.BLACK;

            // Pre-populate hue color strip
            for (int x = 0; x < 43; x++) {
                // The segments go red→magenta→blue→cyan→green→yellow→red, so the strip runs
                // through the hues in descending order from left to right.
                hueColors[x + 0] = Color.rgb(
                        255,
                        0,
                        (int)(x * 6f));
            }
            for (int x = 0; x < 43; x++) {
                hueColors[x + 43] = Color.rgb(
                        255 - (int)(x * 6f),
                        0,
                        255);
            }
            for (int x = 0; x < 43; x++) {
                hueColors[x + 86] = Color.rgb(
                        0,
                        (int)(x * 6f),
                        255);
            }
            for (int x = 0; x < 43; x++) {
                hueColors[x + 129] = Color.rgb(
                        0,
                        255, 255 - (int)(x * 6f));
            }
            for (int x = 0; x < 43; x++) {
                hueColors[x + 172] = Color.rgb(
                        (int)(x * 6f),
                        255,
                        0);
            }
            for (int x = 0; x < 43; x++) {
                hueColors[x + 215] = Color.rgb(
                        255,
                        255 - (int)(x * 6f),
                        0);
            }

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            // scaleX and scaleY are still 1 here, so the text starts at 12 px; onDraw resets the
            // size once the real view size is known.
            paint.setTextSize(Math.min(scaleX, scaleY) * 12);
        }

        // Get the color associated with the position on our hue (rainbow) color strip
        private int getHueColor() {
            // Gives the same strip index that onDraw highlights: hue 0 gives index 255 and hue 360
            // gives 0. For example, hue 180 gives 255 − 127 = 128, which falls in the 86..128
            // branch and yields rgb(0, 252, 255).
            int index = 255-(int)(hue * (255.0 / 360.0)); // Should be in the range [0; 255]
            int color;

            if (index < 43)
                color = Color.rgb(255, 0, (int)((index - 0) * 6f));
            else if (index < 86)
                color = Color.rgb(255 - (int)((index - 43) * 6f), 0, 255);
            else if (index < 129)
                color = Color.rgb(0, (int)((index - 86) * 6f), 255);
            else if (index < 172)
                color = Color.rgb(0, 255, 255 - (int)((index - 129) * 6f));
            else if (index < 215)
                color = Color.rgb((int)((index - 172) * 6f), 255, 0);
            else if (index < 258)
                color = Color.rgb(255, 255 - (int)((index - 215) * 6f), 0);
            else {
                color = Color.RED; // Should never happen.
            }

            return color;
        }

        /**
         * Caps the spec size at maxSize for UNSPECIFIED and AT_MOST and takes it unchanged
         * otherwise; preferred and minSize do not affect the result. onMeasure passes
         * Integer.MAX_VALUE, so every mode returns the spec size.
         */
        private static int resolveSize(int measureSpec, int preferred, int minSize, int maxSize) {
            int result;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);
            if (specMode == MeasureSpec.UNSPECIFIED) {
                result = Math.min(specSize, maxSize);
            }
            else if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(specSize, maxSize);
            }
            else {
                result = specSize;
            }
            return result;
        }

        /**
         * Returns early when the hue maps to the same strip color as last time, so hue moves
         * within one strip step do not rebuild the 65,536-entry table. Otherwise it marks the
         * column shaders for rebuilding in onDraw.
         */
        private void updateGradients() {
            // Row 0 blends from white to the hue color; every column then darkens toward black.
            int gradColor = getHueColor();
            if (gradColor == lastHueColor) {
                return;
            }

            lastHueColor = gradColor;

            gradientsDirty = true;

            int w = 255;
            int h = 255;
            double dr = w - Color.red(gradColor);
            double dg = w - Color.green(gradColor);
            double db = w - Color.blue(gradColor);

            for (int s = 0; s < 256; s++) {
                // Column s moves the fraction s/255 from white toward the hue color. For hue color
                // rgb(255, 15, 0) at s = 128 this gives 255, 255 − (int)(0.502 × 240) = 135 and
                // 255 − (int)(0.502 × 255) = 127, so rgb(255, 135, 127).
                double sUnit = s * (1.0 / 255);
                gradientColors[s] = Color.rgb(
                        w - (int)(sUnit * dr),
                        w - (int)(sUnit * dg),
                        w - (int)(sUnit * db));
                // shades keeps a copy of row 0 that the darkening loop below reads from.
                shades[s] = gradientColors[s];
            }
            for (int s = 0; s < 256; s++) {
                double rUnit = Color.red(shades[s]) * (1.0 / 255);
                double gUnit = Color.green(shades[s]) * (1.0 / 255);
                double bUnit = Color.blue(shades[s]) * (1.0 / 255);
                // Row 255 comes out black. For example, row 128 of rgb(255, 15, 0) gives (int)(127
                // × 1.0) = 127, (int)(127 × 15/255) = 7 and 0, so rgb(127, 7, 0); row j starts at
                // index j << 8, that is j × 256.
                for (int j = 1; j < 256; j++)
                {
                    double iUnit = h-j;
                    gradientColors[(j << 8) + s] = Color.rgb(
                            (int) (iUnit * rUnit),
                            (int) (iUnit * gUnit),
                            (int) (iUnit * bUnit));
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Runs on the first draw, while viewWidth and viewHeight are still 0, and on every
            // resize. It forces the shaders to be rebuilt because their endpoints are in scaled
            // pixels.
            if (getWidth() != viewWidth || getHeight() != viewHeight) {
                viewWidth = getWidth();
                viewHeight = getHeight();
                scaleX = viewWidth / designWidth;
                scaleY = viewHeight / designHeight;
                scale = (scaleX + scaleY) / 2;
                paint.setTextSize(Math.min(scaleX, scaleY) * 12);
                gradientsDirty = true;
            }

            if (lastHue != hue) {
                lastHue = hue;
                updateGradients();
                // A new hue changes the color under the existing shade marker, so the OK color and
                // its text color are re-read from the rebuilt table at the marker's design
                // position. Before any shade touch the index is negative and nothing changes.
                int x = touchX - 10;
                int y = touchY - 50;
                int rgbIndex = (x + y * 256);
                if (rgbIndex > 0 && rgbIndex < gradientColors.length) {
                    currentColor = gradientColors[x + y * 256];
                    okTextColor = (Color.red(currentColor) + Color.green(currentColor)
                        + Color.blue(currentColor) < 384) ? Color.WHITE : Color.BLACK;
                }
            }

            if (gradientsDirty) {
                // One vertical shader per column, from the column's top shade to black.
                gradientPair[1] = Color.BLACK;
                for (int i = 0; i < 256; i++) {
                    gradientPair[0] = gradientColors[i];
                    // Each shader spans design rows 50 to 306, the full height of the shade map,
                    // so a line drawn over that span shows the whole fade from the column's row-0
                    // color to black.
                    shaders[i] = new LinearGradient(scaleX * 0, scaleY * 50,
                            scaleX * 0, scaleY * 306, gradientPair, null, Shader.TileMode.REPEAT);
                }
            }

            // Same index formula as getHueColor, so the highlighted strip line matches the color
            // that seeds the shade map.
            int currentPos = 255 - (int)(hue * 255f / 360f);
            for (int i = 0; i < 256; i++) {
                if (currentPos != i) {
                    paint.setColor(hueColors[i]);
                    paint.setStrokeWidth(scale * 1);
                } else { // Highlight black, thick line to mark current hue
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(scale * 3);
                }
                canvas.drawLine(scaleX * (10 + i), scaleY * 0,
                                scaleX * (10 + i), scaleY * 40, paint);
            }

            for (int i = 0; i < 256; i++) {
                gradientPair[0] = gradientColors[i];
                gradientPair[1] = Color.BLACK;
                paint.setShader(shaders[i]);
                canvas.drawLine(scaleX * (10 + i), scaleY * 50,
                                scaleX * (10 + i), scaleY * 306, paint);
            }

            // Cleared so the marker and buttons below are painted with plain colors instead of the
            // last column's gradient.
            paint.setShader(null);

            // touchX and touchY stay 0 until the first shade-map touch, so the marker circle is
            // hidden until then.
            if (touchX != 0 && touchY != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(scaleX * touchX, scaleY * touchY, scale * 10, paint);
            }

            // OK button, filled with the selected color
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(currentColor);
            // The buttons share the 316..356 band: OK covers x 10..138 and Cancel 138..266,
            // matching the ranges tested in onTouchEvent. Labels are centered horizontally and
            // drawn with their baseline 4 design units below the band's middle.
            canvas.drawRect(scaleX * 10, scaleY * 316, scaleX * 138, scaleY * 356, paint);
            paint.setColor(okTextColor);
            canvas.drawText(getResources().getString(R.string.ok),
                    scaleX * (10 + 128 / 2.0f), scaleY * (316 + 40 / 2.0f + 4), paint);

            // Cancel button, filled with the accent color
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accentColor);
            canvas.drawRect(scaleX * 138, scaleY * 316, scaleX * 266, scaleY * 356, paint);
            paint.setColor(cancelTextColor);
            canvas.drawText(getResources().getString(R.string.cancel),
                    scaleX * (138 + 128 / 2.0f), scaleY * (316 + 40 / 2.0f + 4), paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int w = resolveSize(widthMeasureSpec, widthSize, 10, Integer.MAX_VALUE);
            int h = resolveSize(heightMeasureSpec, heightSize, 10, Integer.MAX_VALUE);
            // Only the width mode is tested. For example, 552 × 1000 gives ratios 2 and 2.73, so
            // the view becomes 552 × 732.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                // Preserve the design ratio, fitting within the smaller scale.
                float minRatio = Math.min(w / designWidth, h / designHeight);
                w = Math.round(designWidth * minRatio);
                h = Math.round(designHeight * minRatio);
            }


            setMeasuredDimension(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX() / scaleX;
                    float y = event.getY() / scaleY;
                    if (x > 10 && x < 266) {
                        if (y > 0 && y < 40) { // Top stripe is for the hue
                            // Inverse of the strip index: x = 10 gives hue 360, x = 265 gives
                            // about 1.4, and x = 137.5 gives (255 − 127.5) × 360/255 = 180.
                            hue = (255f - (x - 10)) * 360f / 255f;
                            AppLog.debug("ColorPickerDialog", "event.getX=" + event.getX() + ", x=" + x + ", mCurrentHue=" + hue);
                            // Invalidating only on a real change keeps repeated move events over
                            // one spot from redrawing; onDraw then rebuilds the table only if the
                            // strip color changed.
                            if (hue != lastHue)
                                invalidate();
                        } else if (y > 50 && y < 306) { // Rest is for selecting the shade
                            touchX = (int)x;
                            touchY = (int)y;
                            // For example, a touch at design (100, 150) gives 90 + 100 * 256 =
                            // 25690.
                            int rgbIndex = (touchX - 10) + (touchY - 50) * 256;
                            if (rgbIndex > 0 && rgbIndex < gradientColors.length) {
                                currentColor = gradientColors[rgbIndex];
                                // In case color is dark, we'll want white text
                                okTextColor = (Color.red(currentColor) + Color.green(currentColor)
                                    + Color.blue(currentColor) < 384) ? Color.WHITE : Color.BLACK;

                                // Redraw, but only once per color
                                if (currentColor != lastSelectedColor) {
                                    lastSelectedColor = currentColor;
                                    invalidate();
                                }
                            }
                        } else if (x < 138 && y > 316 && y < 356) { // OK button
                            // Only ACTION_DOWN counts for the buttons, so dragging onto a button
                            // does not press it, and one press fires the listener once.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                listener.onColorSelected("", currentColor);
                            }
                        } else if (x > 138 && y > 316 && y < 356) { // Cancel button
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Cancel goes through the same listener as OK and reports the
                                // accent color, so the dialog's listener receives accentColor as
                                // the chosen color.
                                listener.onColorSelected("", accentColor);
                            }
                        }
                    }
                    break;
            }

            // Returning true for every event keeps the rest of the gesture, including its MOVE
            // events, coming to this view.
            return true;
        }
    }
}
