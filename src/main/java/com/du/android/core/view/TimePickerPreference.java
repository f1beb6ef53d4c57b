/*
 * Stores a time of day as a preference string made of the hour, a colon and a two-digit minute,
 * edited in a 24-hour TimePicker dialog. onSetInitialValue parses the stored or default string
 * into lastHour and lastMinute. onBindDialogView loads them into the picker that
 * onCreateDialogView built, and onDialogClosed writes the picker's value back after OK.
 */
package com.du.android.core.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
    private int lastHour = 0;
    private int lastMinute = 0;
    /**
     * Null until onCreateDialogView runs; onBindDialogView and onDialogClosed rely on the dialog
     * view having been created first.
     */
    private TimePicker picker = null;

    /**
     * Splits on the colon and parses the first piece, so "00:15" gives 0; non-digit text makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getHour(String time) {
        String[] pieces = time.split(":");

        return (Integer.parseInt(pieces[0]));
    }

    /**
     * Parses the second piece, so "9:05" gives 5; a string with no colon has no second piece and
     * the array index throws.
     */
    public static int getMinute(String time) {
        String[] pieces = time.split(":");

        return (Integer.parseInt(pieces[1]));
    }

    public TimePickerPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(lastHour);
        picker.setCurrentMinute(lastMinute);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());

        picker.setIs24HourView(true);
        // Greys out OK whenever the picker reads 0:00, so a zero time can't be confirmed;
        // getDialog returns null while no dialog exists, hence the check.
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                if (getDialog() != null) {
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled((hourOfDay != 0 || minute != 0) ? true : false);
                }
            }
        });

        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            lastHour = picker.getCurrentHour();
            lastMinute = picker.getCurrentMinute();

            // For example, 9 and 5 give "9:05": the minute is padded to two digits and the hour is
            // not, and getHour and getMinute parse both forms back.
            String time = String.format("%d:%02d", lastHour, lastMinute);

            // If a change listener returns false, the value is not saved, although lastHour and
            // lastMinute already hold the new time.
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time = null;

        if (restoreValue) {
            if (defaultValue == null) {
                // With no default given in XML, a missing stored value falls back to "00:15",
                // which is 0 hours and 15 minutes.
                time = getPersistedString("00:15");
            }
            else {
                time = getPersistedString(defaultValue.toString());
            }
        }
        else {
            time = defaultValue.toString();
            persistString(time);
        }

        lastHour = getHour(time);
        lastMinute = getMinute(time);
    }
}
