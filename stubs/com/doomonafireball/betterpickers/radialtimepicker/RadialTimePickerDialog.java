// Stand-in for Better Pickers' RadialTimePickerDialog; shows the platform TimePickerDialog.
package com.doomonafireball.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

@SuppressWarnings("deprecation")
public class RadialTimePickerDialog extends DialogFragment {

    /** Receives the picked time; the layout argument is always null here. */
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;

    /**
     * The is24HourMode flag goes through the arguments into the platform TimePickerDialog's
     * 24-hour setting rather than into the library's radial clock.
     */
    public static RadialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        RadialTimePickerDialog dialog = new RadialTimePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24", is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // A dialog restored by the FragmentManager has no listener.
                if (listener != null) {
                    listener.onTimeSet(null, hourOfDay, minute);
                }
            }
        }, args.getInt("hour"), args.getInt("minute"), args.getBoolean("is24"));
    }
}
