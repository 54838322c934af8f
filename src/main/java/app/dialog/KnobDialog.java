/*
 * Lets the user set a decimal number, an integer or a list item by turning a knob or pressing
 * arrow or letter keys. onCreate reads the range, step layout and display type from the argument
 * bundle and has to run first, because it creates the LCD and knob views that the other methods
 * use. The knob position is kept in unitsPerRotation as a fraction of the total step count.
 * valueToRotation and onKnobTouch convert between that fraction and the value on a linear or
 * constant-ratio scale, and computeValue and stepBy clamp the result to min..max and show it.
 * confirm passes the key and value to the callback and closes the dialog; the cancel button only
 * closes it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.views.ConfigKnobView;
import com.ralletix.dsp.datuner.views.TwoLineLcd;
import com.cyrolin.dsp.datuna.R;

import app.tuner.dsp.AppLog;

public class KnobDialog extends Dialog {
    // Receives the key and the value chosen with the knob.
    public interface OnKnobValueListener {
        void onValueSet(String key, double value);
    }
    /**
     * Routes knob touches to onKnobTouch so the value follows the knob.
     */
    class KnobTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) { return onKnobTouch(view, event); }
    }

    Bundle args;
    OnKnobValueListener callback;
    String key;

    public KnobDialog(Context context, OnKnobValueListener listener, String key, Bundle args) {
        super(context);
        callback = listener;
        this.key = key;
        this.args = args;
    }

    ConfigKnobView knobView = null;
    TwoLineLcd lcd = null;

    int scratchW = 0;
    int scratchH = 0;
    int scratchT = 0;
    int scratchL = 0;
    int scratchI = 0;
    int scratchJ = 0;
    int scratchK = 0;
    int scratchM = 0;
    double mCurrentRotationAtDown = 0.0;

    double range = 0.0;

    /* Bundle params */
    String title;
    double min = 0.0;
    double max = 0.0;
    double value = 0.0;
    double throttle = 1.0;
    // 0 for linear steps, anything else for logarithmic steps
    int stepType = 0;
    // Steps per rotation
    int stepsPerRotation = 0;
    // Rotations
    int rotations = 0;
    // 0: number with one decimal, 1: integer, 2: selection list
    int type = 0;
    String[] selections = null;
    String helpText;
    /* end Bundle params */

    /* Computed and often stored values */
    double unitsPerRotation = 0.0;
    // Value increment per step (linear) or value multiplier per step (logarithmic)
    double stepFactor = 0.0;
    /**
     * stepsPerRotation × rotations, set in onCreate; every conversion between value and knob
     * position scales by it.
     */
    double totalSteps = 0.0;

    KnobTouchListener touchListener = new KnobTouchListener();

    private void stepBy(int dir) {
        // Starts from the step nearest the current knob position and adds dir. With min 0,
        // stepFactor 1 and a fraction of 0.37 of 100 steps, that is step 37, and dir = 1 gives 38.
        // The value is then clamped, shown and converted back to a whole-step knob position, so
        // the knob snaps to it.
        double steps = Math.round(totalSteps * unitsPerRotation) + dir;
        if (stepType == 0)
            value = min + stepFactor * steps;
        else
            value = min * Math.pow(stepFactor, steps);
        value = Math.max(min, value);
        value = Math.min(max, value);
        displayValue(value);
        valueToRotation(true);
        updateKnobRotation();
    }

    private void updateKnobRotation() {
        // The knob's scaled range is 0..rotations, set in onCreate, so a fraction of 0.37 with 5
        // rotations puts the knob at 1.85.
        knobView.setRotationScaled(unitsPerRotation * rotations);
    }

    private <T extends Number> void displayValue(T value) {
        // Display the value as a String
        switch (type) {
            case 0:
                double rounded = value.doubleValue();
                // Rounds to one decimal: 3.14159 becomes round(31.4159) / 10 = 3.1.
                rounded = Math.round(10 * rounded) / 10.0;
                lcd.setText(1, String.valueOf(rounded));
                break;
            case 1:
                int intVal = value.intValue();
                lcd.setText(1, String.valueOf(intVal));
                break;
            case 2:
                if (selections != null) {
                    int n = value.intValue();
                    // An index past the end shows the last entry.
                    if (n >= selections.length) n = selections.length - 1;
                    if (n < selections.length) {
                        String selStr = selections[n];
                        if (selStr != null)
                            lcd.setText(1, selStr);
                    }
                }
                break;
        }
    }

    private void computeValue() {
        // Unlike stepBy, this snaps only the value: the knob keeps its exact position while the
        // display shows the value of the nearest step.
        double steps = totalSteps * unitsPerRotation;
        steps = Math.round(steps);
        if (stepType == 0)
            value = min + stepFactor * steps;
        else
            value = min * Math.pow(stepFactor, steps);
        value = Math.max(min, value);
        value = Math.min(max, value);
        displayValue(value);
    }

    private void valueToRotation(boolean limit2Steps) {
        double units;
        // Inverse of computeValue. Linear: value 37 with min 0 and stepFactor 1 is 37 steps.
        // Logarithmic: steps = log(value/min)/log(stepFactor); with min 20, max 20000 and 100
        // total steps, value 200 gives log 10 / (log 1000 / 100) ≈ 33.3.
        if (stepType == 0) {
            double value = this.value - min;
            units = value / stepFactor;
        } else {
            double value = this.value / min;
            double stepFactor = Math.log(this.stepFactor);
            units = (Math.log(value) / stepFactor);
        }
        if (limit2Steps) // Conditionally limit to integral step sizes
            units = Math.round(units);
        // Stores the position as a fraction of all steps, which updateKnobRotation turns into knob
        // rotations.
        unitsPerRotation = units / totalSteps;
    }

    public void confirm() {
        callback.onValueSet(key, value);
        dismiss();
    }

    public boolean onKnobTouch(View view, MotionEvent event) {
        boolean consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the knob was so a cancelled gesture can restore it
                mCurrentRotationAtDown = knobView.currentRotation();
                knobView.handleTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                knobView.handleTouch(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                knobView.setRotation(mCurrentRotationAtDown);
                break;
            default:
                consumed = false;
                break;
        }

        // Every event reaches this line, unconsumed ones included, so the displayed value follows
        // the knob's current rotation.
        unitsPerRotation = knobView.getRotationScaled() / rotations;
        computeValue();
        return consumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info(getClass().getName(), "KnobActivity.onCreate()");
        Bundle extras = args;
        this.setContentView(R.layout.knobview_layout);
        // Without a bundle, lcd and knobView stay null. An exception inside this block is logged,
        // and the dialog keeps whatever setup was reached before it.
        if (extras != null) {
            try {
                title = extras.getString("title");
                value = extras.getDouble("value");
                min = extras.getDouble("min");
                max = extras.getDouble("max");
                stepType = extras.getInt("stepType");

                stepsPerRotation = extras.getInt("steps_per_rot");
                rotations = extras.getInt("rotations");
                type = extras.getInt("type");
                helpText = extras.getString("help");
                throttle = extras.getDouble("throttle");
                // A list is handled as a linear integer range over its indexes, min 0 to the last
                // index, and the checks state that expectation.
                if (type == 2) {
                    selections = extras.getStringArray("selections");
                    AppLog.check(stepType == 0);
                    AppLog.check(min == 0);
                    AppLog.check(max == selections.length - 1);
                }

                range = max - min;
                // Linear example: min 0, max 100, 20 steps per rotation and 5 rotations give 100
                // total steps of 1.0 each.
                totalSteps = stepsPerRotation * rotations;
                if (stepType == 0)
                    stepFactor = range / totalSteps;
                else {
                    // Spread the range evenly on a logarithmic scale: a constant factor per step.
                    min = Math.max(1e-18, min); // Keep min positive for the logarithm
                    // For min 20, max 20000 and 100 total steps, stepFactor = 1000^(1/100) ≈
                    // 1.0715, so each step multiplies the value by about 7%.
                    stepFactor = Math.pow(max / min, 1/totalSteps);
                }
                setTitle("Set " + title);

                lcd = findViewById(R.id.twolinelcd);
                lcd.setText(0, title);

                knobView = findViewById(R.id.bigknob);
                knobView.setOnTouchListener(touchListener);
                // The knob reports its rotation scaled to 0..rotations, which onKnobTouch divides
                // by rotations to get the step fraction.
                knobView.setRange(0.0, rotations);
                knobView.setThrottle(throttle);
                // Places the knob at the incoming value rounded to a whole step; computeValue then
                // shows that step's value, not the raw argument.
                valueToRotation(true);
                updateKnobRotation();
                computeValue();

                ((ImageButton)findViewById(R.id.set)).setOnClickListener(
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         confirm();
                    }
                });
                ((ImageButton)findViewById(R.id.cancel)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });

                scratchW = knobView.getWidth();
                scratchH = knobView.getHeight();
                scratchT = knobView.getTop();
                scratchL = knobView.getLeft();

                AppLog.toastShort(null, App.getInstance()
                        .getString(R.string.press_menu_button_to_access_help));
            } catch (Exception e) {
                AppLog.errorWithThrowable(getClass().getName(), e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.NONE, 0, R.string.help);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Listed keys report handled whatever super returned, and other keys keep super's result.
        // 0, A, left and down step back by one; 1, D, right and up step forward by one.
        boolean processed = super.onKeyDown(keyCode, event);
        int kind = 0; // Undefined key press
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                processed = true;
                kind = -1;
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                processed = true;
                kind = 1;
                break;
        }
        if (kind != 0) stepBy(kind);
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // Menu.NONE is the id onCreateOptionsMenu gives to its single help item.
            case Menu.NONE:
                AppLog.toastLong(null, helpText);
                return true;
        }
        return false;
    }
}
