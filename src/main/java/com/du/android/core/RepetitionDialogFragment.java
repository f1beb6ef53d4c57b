/*
 * Edits a task's recurrence rule in a dialog: frequency, interval, how it ends (forever, after a
 * count, or until a date), and weekdays for weekly rules. onCreateDialog inflates the layout, tags
 * the weekday and frequency views, loads the shared rep field from the task argument, and hands
 * rep to TaskDetailFragment on OK. Every click handler changes rep and then updates the activated
 * states and labels of the views. Numbers are entered through the nested NumberSelectorDialog, and
 * the end date through DatePickerAdapter, which calls back onDateSet. The OK button is disabled
 * while a weekly rule has no weekday.
 */
package com.du.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.du.android.core.model.Repetition;
import com.du.android.core.model.Task;
import com.du.android.core.util.Util;
import com.du.android.core.view.DatePickerAdapter;
import com.google.ical.values.Frequency;
import com.google.ical.values.Weekday;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepetitionDialogFragment extends DialogFragment implements View.OnClickListener,
		DatePickerAdapter.DatePickerCallback {

	private static final String LOG_TAG = null;

	/* views references */
	private View rootView;
	private View intervalView;
	private View foreverView;
	private View countView;
	private View untilView;
	private List<View> weekDayViews;
	private GridLayout weekDaysTable;
	private Map<Frequency, View> freqViews;

	/**
	 * Default rule for a task that does not repeat: weekly, every 1, forever, on Sunday, starting
	 * now.
	 */
	private Repetition rep = new Repetition(Frequency.WEEKLY, new Date()).withInterval(1).forForever().addWeekDay("SU");

	/**
	 * Only a weekly rule needs a weekday, so a monthly rule with an empty day list stays valid.
	 * During onCreateDialog no dialog exists yet, so the check is skipped there and repeated in
	 * onResume.
	 */
	private void checkPositiveButton() {
		if (getDialog() != null) {
			Button b = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			if (rep.getWeekDays().size() == 0 && rep.getFreq() == Frequency.WEEKLY) {
				b.setEnabled(false);
			} else {
				b.setEnabled(true);
			}
		}
	}

	private void changeViewsForFreq(Frequency freq) {
		boolean repeatsWeekly = freq == Frequency.WEEKLY;
		// Hiding the table only clears the weekday highlights below; the days stored in rep are
		// left as they are.
		weekDaysTable.setVisibility(repeatsWeekly ? View.VISIBLE : View.GONE);
		if (!repeatsWeekly) {
			for (View v : weekDayViews)
				v.setActivated(false);
		}
	}

	private Frequency getFreq(View v) {
		// Each frequency view's tag must be the exact name of a Frequency constant, or valueOf throws
		// IllegalArgumentException.
		String tag = (String) v.getTag();
		return Frequency.valueOf(tag);
	}

	private String getIntervalText(int value) {
		// WEEKLY, for example, looks up the plurals resource "interval_weekly".
		String resName = "interval_" + rep.getFreq().toString().toLowerCase();
		int id = getResources().getIdentifier(resName, "plurals", getActivity().getPackageName());
		// The value serves both as the plural quantity and as the format argument, so 3 picks the
		// form for 3 with 3 inserted.
		return getResources().getQuantityString(id, value, value);
	}

	private List<Pair<String, Integer>> getWeekDaysList() {
		// Any first day other than Sunday gives the Monday-first order.
		boolean shift = Calendar.getInstance().getFirstDayOfWeek() != Calendar.SUNDAY;
		List<Pair<String, Integer>> weekDays = Arrays.asList(//
				Pair.create("SU", R.string.sun),//
				Pair.create("MO", R.string.mon),//
				Pair.create("TU", R.string.tue),//
				Pair.create("WE", R.string.wed),//
				Pair.create("TH", R.string.thu),//
				Pair.create("FR", R.string.fri),//
				Pair.create("SA", R.string.sat)//
		);
		if (shift) {
			// Rotating by -1 moves SU from the front to the end, giving MO, TU, WE, TH, FR, SA,
			// SU. Arrays.asList allows this because rotate only swaps elements.
			Collections.rotate(weekDays, -1);
		}
		return weekDays;
	}

	private void loadRep(Task task) {
		// A task that does not repeat keeps the default rule from the field initializer.
		if (task.isRepeatable()) {
			rep = Repetition.fromRRule(task.getRepRule(), task.getRepStart());
		}
		updateIntervalTxt(rep.getInterval());
		updateCountTxt(rep.getCount());
		updateUntilTxt(rep.getUntil());
		foreverView.setActivated(rep.isForever());

		// week day
		List<Weekday> repDays = rep.getWeekDays();
		if (repDays != null && repDays.size() > 0) {
			for (Weekday day : repDays) {
				for (View v : weekDayViews) {
					// Tags are set in onCreateDialog from getWeekDaysList, so they must match the
					// string form of each Weekday.
					if (v.getTag().equals(day.toString())) {
						v.setActivated(true);
					}
				}
			}
		}
		// Runs last and needs freqViews filled first. For a rule that is not weekly, it hides and
		// clears the weekday views just activated.
		onFreqChange(rep.getFreq());
	}

	private void logRule() {
		Log.d(LOG_TAG, "Current RRULE " + rep.toRRule());
	}

	private void onInteval(View v) {
		// The picker offers 1 to 99, starting at the current interval.
		DialogFragment dialog = NumberSelectorDialog.newInstance(Repetition.getFrequencyName(rep.getFreq(), getActivity()), rep.getInterval(),
				99, new NumberSelectorDialog.NumberSelectorDialogListener() {

					@Override
					public void onDialogPositiveClick(int selectedNumber) {
						rep.withInterval(selectedNumber);
						updateIntervalTxt(selectedNumber);
					}
				});
		dialog.show(getFragmentManager(), "numberSelector");
	}

	private void onRepeatForNTimes(View v) {
		// The count option is highlighted at once, but rep gets the count only when the picker
		// delivers a value. The picker offers 1 to 730, starting at the stored count or at 5.
		countView.setActivated(true);
		untilView.setActivated(false);
		foreverView.setActivated(false);
		DialogFragment dialog = NumberSelectorDialog.newInstance(getResources().getString(R.string.eventsToRepeat), (rep.getCount() > 0) ? rep
				.getCount() : 5, 730, new NumberSelectorDialog.NumberSelectorDialogListener() {

			@Override
			public void onDialogPositiveClick(int selectedNumber) {
				rep.withCount(selectedNumber);
				updateCountTxt(selectedNumber);
			}
		});
		dialog.show(getFragmentManager(), "numberSelector");
	}

	private void onRepeatForever(View v) {
		foreverView.setActivated(true);
		untilView.setActivated(false);
		countView.setActivated(false);
		rep.forForever();
	}

	private void onRepeatUntil(View v) {
		untilView.setActivated(true);
		foreverView.setActivated(false);
		countView.setActivated(false);
		// rep gets an end date before the picker opens, today if none was set, and the picker
		// opens on that date.
		Date date = (rep.getUntil() == null) ? new Date() : rep.getUntil();
		rep.withUntil(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(rep.getUntil());

		new DatePickerAdapter(getActivity(), getFragmentManager(), this).show(//
				calendar.get(Calendar.YEAR),//
				calendar.get(Calendar.MONTH),//
				calendar.get(Calendar.DAY_OF_MONTH));

	}

	private void onWeekDaySelect(View v) {
		// Toggles the view, then adds or removes its weekday code (its tag) in rep.
		boolean selectedWeekDay = !v.isActivated();
		v.setActivated(selectedWeekDay);
		String dayOfWeek = (String) v.getTag();
		if (selectedWeekDay) {
			rep.addWeekDay(dayOfWeek);
		} else {
			rep.removeWeekDay(dayOfWeek);
		}
		checkPositiveButton();
	}

	private void updateCountTxt(int count) {
		// With no count, the label shows the placeholder "5 times", the same value the picker
		// starts at, and the activation is left as it is.
		if (count > 0) {
			countView.setActivated(true);
			TextView b = (TextView) countView.findViewById(R.id.RepForTimesTxt);
			b.setText(getResources().getQuantityString(R.plurals.times, count, count));
		} else {
			TextView b = (TextView) countView.findViewById(R.id.RepForTimesTxt);
			b.setText(getResources().getQuantityString(R.plurals.times, 5, 5));
		}
	}

	private void updateIntervalTxt(int value) {
		// An interval of 0 leaves the label unchanged.
		if (value == 0)
			return;
		intervalView.setActivated(true);
		TextView b = (TextView) intervalView.findViewById(R.id.RepEveryWeekTxt);
		b.setText(getIntervalText(value));
	}

	private void updateUntilTxt(Date date) {
		// With no end date, the label still shows today's date, but the until option is not
		// highlighted.
		if (date != null) {
			untilView.setActivated(true);
		} else {
			date = new Date();
			untilView.setActivated(false);
		}

		TextView b = (TextView) untilView.findViewById(R.id.RepUntilTxt);
		b.setText(getResources().getString(R.string.untilDate, Util.formatDate(getActivity(), date)));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only these four views and the weekday containers use this listener, so any other id is a
		// weekday. Frequency views have their own listener.
		if (id == R.id.RepEveryWeekBtn) {
			onInteval(v);
		} else if (id == R.id.RepForeverBtn) {
			onRepeatForever(v);
		} else if (id == R.id.RepForTimesBtn) {
			onRepeatForNTimes(v);
		} else if (id == R.id.RepUntilBtn) {
			onRepeatUntil(v);
		} else {
			onWeekDaySelect(v);
		}
		logRule();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Load the layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		rootView = inflater.inflate(R.layout.dialog_repetition, null);

		// get refs
		intervalView = rootView.findViewById(R.id.RepEveryWeekBtn);
		// The interval and forever options start highlighted to match the default rule. loadRep
		// updates them afterwards.
		intervalView.setActivated(true);
		intervalView.setOnClickListener(this);
		foreverView = rootView.findViewById(R.id.RepForeverBtn);
		foreverView.setActivated(true);
		foreverView.setOnClickListener(this);
		countView = rootView.findViewById(R.id.RepForTimesBtn);
		countView.setOnClickListener(this);
		untilView = rootView.findViewById(R.id.RepUntilBtn);
		untilView.setOnClickListener(this);
		View repContainer = rootView.findViewById(R.id.repContainer);

		// collect weekday views
		weekDayViews = new ArrayList<View>();
		List<Pair<String, Integer>> weekDaysList = getWeekDaysList();
		weekDaysTable = (GridLayout) repContainer.findViewById(R.id.weekDaysTable);
		// Child i of the table gets entry i of the ordered weekday list, so the table may hold at
		// most seven children. Each child must be a ViewGroup whose first child is a TextView.
		for (int i = 0; i < weekDaysTable.getChildCount(); i++) {
			ViewGroup weekdayContainer = (ViewGroup) weekDaysTable.getChildAt(i);
			TextView dayDescLabel = (TextView) weekdayContainer.getChildAt(0);
			weekdayContainer.setTag(weekDaysList.get(i).first);
			dayDescLabel.setText(weekDaysList.get(i).second);
			weekdayContainer.setOnClickListener(this);
			weekDayViews.add(weekdayContainer);
		}

		freqViews = new HashMap<Frequency, View>();
		ViewGroup freqs = (ViewGroup) rootView.findViewById(R.id.repetitionFreqContainer);
		for (int i = 0; i < freqs.getChildCount(); i++) {
			View v = freqs.getChildAt(i);
			// Each child of the frequency container must carry a Frequency name as its tag.
			final Frequency freq = getFreq(v);
			// collect refs for future use
			freqViews.put(freq, v);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onFreqChange(freq);
				}
			});
		}

		// The arguments must hold the task under this key and a fragment reference under
		// FRAGMENT_REF.
		final Task task = (Task) getArguments().getParcelable("com.du.task.parcel");
		loadRep(task);

		// Set after loadRep, so the task's due date, or now, replaces the start read from the
		// stored rule.
		Date startDate = (task.getDue() == null) ? new Date() : task.getDue();
		rep.withStart(startDate);

		// callbacks
		FragmentManager fm = getFragmentManager();
		// Resolves a reference that the caller stored in the arguments with putFragment.
		final TaskDetailFragment detail = (TaskDetailFragment) fm.getFragment(getArguments(), TaskDetailFragment.FRAGMENT_REF);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(rootView)
				.setTitle(R.string.repetition)
				// Add action buttons
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// callback
						detail.onRepetition(rep);
						// close dialog
						getDialog().cancel();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						RepetitionDialogFragment.this.getDialog().cancel();

					}
				});
		return builder.create();
	}

	@Override
	public void onDateSet(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() resets the time fields, so the end date is local midnight of the chosen day. m
		// is zero-based, as Calendar.MONTH is.
		c.clear();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DAY_OF_MONTH, d);
		rep.withUntil(c.getTime());
		updateUntilTxt(c.getTime());
	}

	protected void onFreqChange(Frequency freq) {

		// switch all off
		for (View v : freqViews.values()) {
			v.setActivated(false);
		}
		// switch on
		freqViews.get(freq).setActivated(true);

		// change rep object
		rep.withFreq(freq);

		changeViewsForFreq(freq);
		// The interval text depends on the frequency, so it is rebuilt from the new rep.freq.
		updateIntervalTxt(rep.getInterval());
		logRule();
		checkPositiveButton();
	}

	/**
	 * The caller must set the arguments that onCreateDialog reads before the dialog is shown.
	 */
	static RepetitionDialogFragment newInstance() {
		return new RepetitionDialogFragment();
	}

	static public class NumberSelectorDialog extends DialogFragment {

		/**
		 * Set only through newInstance and not kept in the arguments.
		 */
		private NumberSelectorDialogListener listener;
		private NumberPicker picker;

		/** Receives the selected number. Kept in a field, as it holds the fragment that opened the picker. */
		public interface NumberSelectorDialogListener {
			public void onDialogPositiveClick(int selectedNumber);
		}

		/**
		 * The initial selection is stored as "selected". The picker's lower bound is always 1.
		 */
		public static NumberSelectorDialog newInstance(String title, int selected, int max, NumberSelectorDialogListener listener) {
			NumberSelectorDialog frag = new NumberSelectorDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("max", max);
			args.putInt("selected", selected);
			frag.listener = listener;
			frag.setArguments(args);
			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A picker that the system restores has lost its listener, so it is not shown again.
			setShowsDialog(listener != null);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Back or another cancel also reports the current picker value.
			listener.onDialogPositiveClick(picker.getValue());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			String title = getArguments().getString("title");
			int max = getArguments().getInt("max");
			int selected = getArguments().getInt("selected");
			LayoutInflater i = getActivity().getLayoutInflater();
			View dialog = i.inflate(R.layout.dialog_number_selector, null);
			picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
			// The maximum is set before the minimum, and the value after both, so the initial
			// selection is checked against the final range.
			picker.setMaxValue(max);
			picker.setMinValue(1);
			picker.setValue(selected);
			AlertDialog d = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setView(dialog)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							listener.onDialogPositiveClick(picker.getValue());
						}
					}).create();
			// Outside touches do not close the picker, but Back still cancels and reaches
			// onCancel.
			d.setCanceledOnTouchOutside(false);
			return d;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Dismissal follows OK and cancel too, so the listener can receive the same value more
			// than once. Handlers must tolerate repeats. The dismissal that follows the screen's
			// destruction, as on rotation, comes after detach and reaches no listener.
			if (getActivity() != null)
				listener.onDialogPositiveClick(picker.getValue());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog is shown by now, so its OK button exists and can be enabled or disabled.
		checkPositiveButton();
	}

}
