/*
 * Shows a date picker opened on a given date and hands the chosen date to a DatePickerCallback.
 * show picks the dialog: on Lollipop or later with the app theme set to DuTheme_Material it uses
 * the platform DatePickerDialog built from the context, otherwise a CalendarDatePickerDialog added
 * through the fragment manager. Both listeners pass year, month and day to the callback unchanged.
 */
package com.du.android.core.view;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.du.android.core.DuApplication;
import com.du.android.core.R;

public class DatePickerAdapter {
	private final Context context;
	private final FragmentManager fragmentManager;
	private final DatePickerCallback callback;

	public DatePickerAdapter(Context context, FragmentManager fragmentManager, DatePickerCallback callback) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.callback = callback;
	}

	private void showImpl(int year, int monthOfYear, int dayOfMonth) {

		CalendarDatePickerDialog.OnDateSetListener on = new CalendarDatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
				callback.onDateSet(year, monthOfYear, dayOfMonth);
			}
		};

		// The listener drops the dialog argument and forwards only the three numbers.
		CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(on, year, monthOfYear, dayOfMonth);

		// Added as a fragment under the tag "DatePickerDialog", so this path needs the fragment
		// manager, while the platform path needs only the context.
		calendarDatePickerDialog.show(fragmentManager, "DatePickerDialog");

	}

	private void showImplLollipop(int year, int monthOfYear, int dayOfMonth) {
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				callback.onDateSet(year, monthOfYear, dayOfMonth);

			}
		};

		DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, year, monthOfYear,
				dayOfMonth);
		datePickerDialog.show();
	}

	public void show(int year, int monthOfYear, int dayOfMonth) {
		// Both checks must hold: on Lollipop with any other theme id the calendar dialog is still
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& DuApplication.getContext().getThemeId() == R.style.DuTheme_Material) {
			showImplLollipop(year, monthOfYear, dayOfMonth);
		} else {
			showImpl(year, monthOfYear, dayOfMonth);
		}
	}

	public interface DatePickerCallback {
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}
}
