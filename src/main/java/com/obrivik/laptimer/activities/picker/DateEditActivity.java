/*
 * Edits a date stored as a seconds count with a DatePicker and echoes it in a LabeledValueCell
 * titled "Date". onCreate takes "seconds", "title" and "help" from the intent, falling back to
 * PoorMansPalmOS.TimGetSeconds() when no seconds are passed. It hides the help label when no help
 * text arrives. Each date change rewrites only the year, month and day of the stored seconds, and
 * save and cancel both return the current seconds.
 */
package com.obrivik.laptimer.activities.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.views.cells.LabeledValueCell;
import com.obrivik.tripmaster.R;

public class DateEditActivity extends Activity {

    private long seconds;
    private String helpText;
    private String title;

    public void cancel(View view) {
        Intent data = new Intent();
        data.putExtra("seconds", this.seconds);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void save(View view) {
        Intent data = new Intent();
        data.putExtra("seconds", this.seconds);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        this.seconds = PoorMansPalmOS.TimGetSeconds();
        if (extras != null) {
            this.seconds = extras.getLong("seconds", this.seconds);
            this.title = extras.getString("title", this.title);
            this.helpText = extras.getString("help", this.helpText);
        }

        setContentView(R.layout.activity_datepicker);

        TextView titleLabel = this.findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setText(StringUtils.LOCSTR(this.title));
        }

        TextView helpTextLabel = this.findViewById(R.id.helpText);
        if (this.helpText != null) {
            helpTextLabel.setText(StringUtils.LOCSTR(this.helpText));
        } else {
            helpTextLabel.setVisibility(View.GONE);
        }

        DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starts from the current seconds so every field other than year, month and day
                // carries over. DatePicker months are zero-based, so monthOfYear 0 becomes month
                // 1.
                DateTimeType dateTime = DateTimeType.fromSeconds(seconds);
                dateTime.year = (short) year;
                dateTime.month = (short) (monthOfYear + 1);
                dateTime.day = (short) dayOfMonth;
                seconds = dateTime.TimDateTimeToSeconds();
                updateValueCell();
            }
        };
        DatePicker datePicker = this.findViewById(R.id.datePicker);
        // The fixed date given to init is only a starting point; updateDatePicker right after
        // replaces it with the date from seconds.
        datePicker.init(1965, 10, 25, onDateChangedListener);

        this.updateDatePicker(false);
        this.updateValueCell();
    }

    private void updateValueCell() {
        String dateString = StringUtils.dateStringLocalized(this.seconds, false, false);
        LabeledValueCell valueCell = this.findViewById(R.id.valueCell);
        valueCell.bind("Date", dateString, false);
    }

    private void updateDatePicker(boolean bInit) {
        DateTimeType dateTime = DateTimeType.fromSeconds(this.seconds);
        DatePicker datePicker = this.findViewById(R.id.datePicker);
        // Subtracts 1 to return to the DatePicker's zero-based months, so month 12 becomes 11.
        datePicker.updateDate(dateTime.year, dateTime.month - 1, dateTime.day);
    }
}
