/*
 * Edits a tyre size with four NumberPicker wheels for width, height-to-width ratio, speed rating
 * and rim diameter, and returns it as the string from WheelType.wheelString(0). onCreate parses
 * the incoming "wheel" extra into a WheelType, gives each wheel zero-based indices with displayed
 * labels, then calls syncPickers to position the wheels from the parsed values. Every wheel change
 * runs readPickers, which maps all four indices back onto the WheelType fields, and then redraws
 * the value label. save and cancel both return the current wheel string and differ only in the
 * result code.
 */
package com.obrivik.laptimer.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.WheelType;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

public class WheelEditActivity extends Activity {

    /**
     * Index order of the speed rating wheel; syncPickers and readPickers translate between a
     * rating and its position in this array.
     */
    private static final String[] SPEED_RATINGS = new String[] { "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "B", "C", "D", "E", "F", "G", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "H", "V", "Z", "W", "(W)", "Y", "(Y)" };
    /**
     * The width wheel steps by 5, so 80..405 gives (405-80)/5+1 = 66 positions.
     */
    private static int MIN_WIDTH = 80, MAX_WIDTH = 405;
    /**
     * The ratio and diameter wheels step by 1, which gives 66 ratio positions and 17 diameter
     * positions.
     */
    private static short MIN_RATIO = 25, MAX_RATIO = 90;
    private static short MIN_DIAMETER = 8, MAX_DIAMETER = 24;

    private String valueTitle;
    private WheelType wheel;
    private int vehiclesType;

    /**
     * Shows the same string that save would return.
     */
    protected void updateValueLabel() {

        String str = wheel.wheelString(0);

        LabeledValueCell valueCell = (LabeledValueCell)findViewById(R.id.valueCell);
        valueCell.bind(valueTitle, str, false);
    }

    /**
     * Raises width, ratio and diameter to their minimums only, then turns each field into a wheel
     * index: width 205 gives (205-80)/5 = 25. A width that is not 80 plus a multiple of 5 lands on
     * the lower step and reads back as that step after any wheel change.
     */
    protected void syncPickers(boolean fromUI) {

        if(wheel.width1000 < MIN_WIDTH) {
            wheel.width1000 = MIN_WIDTH;
        }
        if(wheel.ratioHeightWidth100 < MIN_RATIO) {
            wheel.ratioHeightWidth100 = MIN_RATIO;
        }
        if(wheel.rimDiameterInches < MIN_DIAMETER) {
            wheel.rimDiameterInches = MIN_DIAMETER;
        }
        int speedIndex = -1;
        for(int i = 0; i < SPEED_RATINGS.length; i++) {
            if(SPEED_RATINGS[i].equals(wheel.speedRating)) {
                speedIndex = i;
            }
        }
        // An unknown speed rating is replaced by "Z", so speedIndex is a valid wheel position.
        if(speedIndex == -1) {
            wheel.speedRating = "Z";
            for(int i = 0; i < SPEED_RATINGS.length; i++) {
                if(SPEED_RATINGS[i].equals(wheel.speedRating)) {
                    speedIndex = i;
                }
            }
        }

        NumberPicker wheelwidthpicker = (NumberPicker)findViewById(R.id.wheelwidthpicker);
        wheelwidthpicker.setValue((wheel.width1000 - MIN_WIDTH) / 5);
        NumberPicker ratiopicker = (NumberPicker)findViewById(R.id.ratiopicker);
        ratiopicker.setValue(wheel.ratioHeightWidth100 - MIN_RATIO);
        NumberPicker speedratingpicker = (NumberPicker)findViewById(R.id.speedratingpicker);
        speedratingpicker.setValue(speedIndex);
        NumberPicker wheeldiameterpicker = (NumberPicker)findViewById(R.id.wheeldiameterpicker);
        wheeldiameterpicker.setValue(wheel.rimDiameterInches - MIN_DIAMETER);
    }

    /**
     * Inverse of syncPickers: index 25 on the width wheel becomes 25*5+80 = 205. All four fields
     * are rewritten, whichever wheel moved.
     */
    private void readPickers() {
        NumberPicker wheelwidthpicker = (NumberPicker)findViewById(R.id.wheelwidthpicker);
        wheel.width1000 = wheelwidthpicker.getValue() * 5 + MIN_WIDTH;
        NumberPicker ratiopicker = (NumberPicker)findViewById(R.id.ratiopicker);
        wheel.ratioHeightWidth100 = (short)(ratiopicker.getValue() + MIN_RATIO);
        NumberPicker speedratingpicker = (NumberPicker)findViewById(R.id.speedratingpicker);
        wheel.speedRating = SPEED_RATINGS[speedratingpicker.getValue()];
        NumberPicker wheeldiameterpicker = (NumberPicker)findViewById(R.id.wheeldiameterpicker);
        wheel.rimDiameterInches = (short)(wheeldiameterpicker.getValue() + MIN_DIAMETER);
    }

    /**
     * Finishes with RESULT_CANCELED while still attaching the current wheel string.
     */
    public void cancel(View v) {

        Intent intent = new Intent();
        intent.putExtra("wheel", wheel.wheelString(0));
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void save(View v) {

        Intent intent = new Intent();
        intent.putExtra("wheel", wheel.wheelString(0));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        String title = null;
        valueTitle = null;

        if(extras != null) {

            // Parsed once here; syncPickers and readPickers then change this WheelType in place.
            wheel = WheelType.wheelFromWheelString(extras.getString("wheel", null) );

            vehiclesType = extras.getInt("vehiclesType", 1);

            title = extras.getString("title", null);
            valueTitle = extras.getString("valueTitle", valueTitle);
        }

        setContentView(R.layout.activity_wheeledit);

        // Set view components
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        if(titleLabel != null)
            titleLabel.setText(StringUtils.LOCSTR(title));

        // One shared listener for all four wheels; it ignores which wheel changed and rereads all
        // of them.
        NumberPicker.OnValueChangeListener valueChange = new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readPickers();

                updateValueLabel();

            }};

        // Each wheel uses indices 0..n-1 while setDisplayedValues supplies the real labels, so
        // getValue returns an index and not a width.
        int numberValues = (MAX_WIDTH - MIN_WIDTH) / 5 + 1;
        NumberPicker wheelwidthpicker = (NumberPicker)findViewById(R.id.wheelwidthpicker);
        wheelwidthpicker.setMinValue(0);
        wheelwidthpicker.setMaxValue(numberValues - 1);
        wheelwidthpicker.setWrapSelectorWheel(false);
        wheelwidthpicker.setOnValueChangedListener(valueChange);
        String[] wheels = new String[numberValues];
        for(int i = 0; i < numberValues; i++) {
            wheels[i] = String.valueOf(i * 5 + MIN_WIDTH);
        }
        wheelwidthpicker.setDisplayedValues(wheels);

        numberValues = MAX_RATIO - MIN_RATIO + 1;
        NumberPicker ratiopicker = (NumberPicker)findViewById(R.id.ratiopicker);
        ratiopicker.setMinValue(0);
        ratiopicker.setMaxValue(numberValues - 1);
        ratiopicker.setWrapSelectorWheel(false);
        ratiopicker.setOnValueChangedListener(valueChange);
        String[] ratios = new String[numberValues];
        for(int i = 0; i < numberValues; i++) {
            ratios[i] = String.valueOf(i + MIN_RATIO);
        }
        ratiopicker.setDisplayedValues(ratios);

        numberValues = SPEED_RATINGS.length;
        NumberPicker speedratingpicker = (NumberPicker)findViewById(R.id.speedratingpicker);
        speedratingpicker.setMinValue(0);
        speedratingpicker.setMaxValue(numberValues - 1);
        speedratingpicker.setWrapSelectorWheel(false);
        speedratingpicker.setOnValueChangedListener(valueChange);
        String[] chars = new String[numberValues];
        for(int i = 0; i < numberValues; i++) {
            chars[i] = SPEED_RATINGS[i];
        }
        speedratingpicker.setDisplayedValues(chars);

        numberValues = MAX_DIAMETER - MIN_DIAMETER + 1;
        NumberPicker wheeldiameterpicker = (NumberPicker)findViewById(R.id.wheeldiameterpicker);
        wheeldiameterpicker.setMinValue(0);
        wheeldiameterpicker.setMaxValue(numberValues - 1);
        wheeldiameterpicker.setWrapSelectorWheel(false);
        wheeldiameterpicker.setOnValueChangedListener(valueChange);
        String[] diameters = new String[numberValues];
        for(int i = 0; i < numberValues; i++) {
            diameters[i] = String.valueOf(i + MIN_DIAMETER);
        }
        wheeldiameterpicker.setDisplayedValues(diameters);

        // NumberPicker clamps setValue to the wheel's range, so positioning has to follow the
        // range setup above.
        syncPickers(false);
        updateValueLabel();
    }
}
