/*
 * Shows a time picker and hands the chosen hour and minute to a TimePickerCallback. show picks the
 * platform TimePickerDialog on Lollipop and later when the app theme is DuTheme_Material, and the
 * radial dialog from the betterpickers library otherwise; both listeners forward the result to the
 * same callback.
 */
package com.du.android.core.view;

import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.TimePicker;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.du.android.core.DuApplication;
import com.du.android.core.R;

public class TimePickerAdapter {

    /**
     * Only the platform dialog uses the context, and only the radial dialog uses fragmentManager.
     */
    private final Context context;
    private final FragmentManager fragmentManager;
    private final TimePickerCallback callback;

    public TimePickerAdapter(Context context, FragmentManager fragmentManager, TimePickerCallback callback) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    /**
     * The radial dialog is a fragment, so it is shown through the fragment manager under the tag
     * "TimePickerDialog" rather than built on the context.
     */
    private void showImpl(int hour, int minute, boolean is24HourView) {
        RadialTimePickerDialog.newInstance(
                new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                        callback.onTimeSet(hourOfDay, minute);
                    }
                },
                hour, minute, is24HourView).show(fragmentManager, "TimePickerDialog");
    }

    private void showImplLollipop(int hour, int minute, boolean is24HourView) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                callback.onTimeSet(hourOfDay, minuteOfHour);
            }
        }, hour, minute, is24HourView).show();
    }

    /**
     * Both conditions must hold, so an older device using the Material theme still gets the radial
     * dialog.
     */
    public void show(int hour, int minute, boolean is24HourView) {
        // Use native time picker for Material Theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DuApplication.getContext().getThemeId() == R.style.DuTheme_Material) {
            showImplLollipop(hour, minute, is24HourView);
        } else {
            showImpl(hour, minute, is24HourView);
        }
    }

    public interface TimePickerCallback {
        void onTimeSet(int hourOfDay, int minute);
    }
}
