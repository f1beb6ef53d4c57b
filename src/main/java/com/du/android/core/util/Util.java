/*
 * Static helpers for dates, snooze durations, error reporting, analytics, theme attributes, the
 * soft keyboard and bitmaps; the class holds no state beyond the task list ordering constant.
 * Error display runs from logAndShow or logAndShowError through getErrorMessage, which wraps the
 * text in a localized format, to showErrorInternal, which toasts on the UI thread. Snooze
 * durations are read from default preferences as "h:mm" strings and turned into minutes, while
 * formatSnoozeInt turns minutes back into a localized label. isSameDay and todayMidnight share
 * resetToMidnight to drop the time of day.
 */
package com.du.android.core.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.du.android.core.DuApplication;
import com.du.android.core.R;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Util {

	/**
	 * Sorts task lists by name in natural String order, except that CREATE_NEW and OVERVIEW are
	 * keyed by one fixed character, built by parsing a hex constant and casting it to char, so
	 * they sort by that key instead of by their names.
	 */
	public static final Ordering<TaskList> TASKLIST_ORDERING = Ordering.natural().onResultOf(
			new Function<TaskList, String>() {
				public String apply(TaskList from) {
					return from.equals(TaskList.CREATE_NEW) || from.equals(TaskList.OVERVIEW) ? ((char) Integer.parseInt("28C9C", 16)) + "" : from.getName();
				}
			});

	/**
	 * Works in the default time zone through Calendar, so a negative count moves the date
	 * backwards and month or year rollover is handled by Calendar.add.
	 */
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * This method applies the theme color as a ColorFilter to the indeterminate drawable in a ProgressBar.
	 */
	public static void applyColorFilterToProgressBar(int color, int progressBarId, MenuItem menuItem) {
		// Does nothing below API 21 or under any theme other than the Material one; otherwise the
		// menu item must have an action view containing a ProgressBar with the given id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (DuApplication.getContext().getThemeId() == R.style.DuTheme_Material) {
				ProgressBar progressBar = (ProgressBar) menuItem.getActionView().findViewById(progressBarId);
				progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	public static boolean canDeviceHandleIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
		// a plain startActivity call would resolve; each match is logged before the count is
		// checked.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : list) {
			Log.d("Util", "Available activity for cal: " + resolveInfo.activityInfo.name);
		}

		return list.size() > 0;
	}

	public static String capitalize(String input) {
		// parameter check
		if (Strings.isNullOrEmpty(input) || input.length() < 1) {
			return input;
		}

		return Character.toUpperCase(input.charAt(0)) + input.substring(1);
	}

	public static void copyYMD(Calendar source, Calendar target) {
		target.set(Calendar.YEAR, source.get(Calendar.YEAR));
		target.set(Calendar.MONTH, source.get(Calendar.MONTH));
		target.set(Calendar.DAY_OF_MONTH, source.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Replaces any arguments the fragment already had and returns the same Bundle so callers can
	 * add further extras to it.
	 */
	public static Bundle addTaskArgument(Task task, Fragment fragment) {
		Bundle extra = new Bundle();
		extra.putParcelable("com.du.task.parcel", task);
		fragment.setArguments(extra);
		return extra;
	}

	/**
	 * The offset is in milliseconds and may be negative.
	 */
	public static Date addTime(Date date, long time) {
		long newTime = date.getTime() + time;
		return new Date(newTime);
	}

	/**
	 * Keeps the start and the last charactersAfterEllipsis characters around "..."; for example
	 * maxCharacters 10, charactersAfterEllipsis 2 and a 12 character input give the first 5
	 * characters, "..." and the last 2, exactly 10 characters.
	 */
	public static String ellipsize(String input, int maxCharacters, int charactersAfterEllipsis) {
		if (maxCharacters < 3) {
			throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 3 characters");
		}

		if (maxCharacters - 3 < charactersAfterEllipsis) {
			throw new IllegalArgumentException("charactersAfterEllipsis must be less than maxCharacters");
		}

		// An input whose length equals maxCharacters is shortened too; null and shorter inputs
		// come back unchanged.
		if (input != null && input.length() >= maxCharacters) {
			return input.substring(0, maxCharacters - charactersAfterEllipsis - 3) +
					"..." +
					input.substring(input.length() - charactersAfterEllipsis);
		} else {
			return input;
		}
	}

	public static String formatDate(Context context, Date date) {
		return (date == null) ? null : Util.getDateFormat(context).format(date);
	}

	public static String formatDate(Date date, String format) {
		return (date == null) ? null : DateFormat.format(format, date).toString();
	}

	/**
	 * Uniform way to display short date.
	 */
	public static String formatDateShort(Date date) {
		return (date == null) ? null : DateFormat.format("E, MMM d", date).toString();
	}

	/**
	 * Splits total minutes into hours and minutes, so 75 gives 1 and 15, 45 gives 0 and 45, and
	 * 120 gives 2 and 0, each choosing a different string resource in getSnoozeTimeString.
	 */
	public static String formatSnoozeInt(Context context, int snoozeInt) {
		int hours = snoozeInt / 60;
		int minutes = snoozeInt % 60;
		return getSnoozeTimeString(context, hours, minutes);
	}

	public static String formatTime(Context context, Date date) {
		return (date == null) ? null : Util.getTimeFormat(context).format(date);
	}

	public static String getAddressString(Address address) {
		String addrStr = null;
		// A max address line index of -1 means the address has no lines, so null is returned, as
		// it is for a null address.
		if (address != null && address.getMaxAddressLineIndex() != -1) {
			// Caps the loop at index 2, so at most the first three address lines are joined; null
			// lines are skipped by the joiner.
			int limit = Math.min(2, address.getMaxAddressLineIndex());
			List<CharSequence> addressLineList = new ArrayList<>();
			for (int i = 0; i <= limit; ++i) {
				addressLineList.add(address.getAddressLine(i));
			}

			addrStr = Joiner.on(", ").skipNulls().join(addressLineList);
		}
		return addrStr;
	}

	public static int[] getTotalSnoozeMinutes(Context context) {
		SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Preferences hold "h:mm" strings; the defaults give 15 and 60 minutes.
		String snoozeStr1 = defaultSharedPref.getString("snooze1", "0:15");
		String snoozeStr2 = defaultSharedPref.getString("snooze2", "1:00");

		int[] hourMinutes1 = Util.getHourMinutesFromSnoozeString(snoozeStr1);
		int[] hourMinutes2 = Util.getHourMinutesFromSnoozeString(snoozeStr2);

		// Each pair becomes total minutes, so "1:30" yields 90.
		int totalSnoozeMinutes1 = (hourMinutes1[0] * 60) + hourMinutes1[1];
		int totalSnoozeMinutes2 = (hourMinutes2[0] * 60) + hourMinutes2[1];

		return new int[]{totalSnoozeMinutes1, totalSnoozeMinutes2};
	}

	public static void hideKeyboard(final Context context, final View view) {
		// Posted to the view's message queue, so the keyboard is hidden on the UI thread about 100
		// ms later using the view's window token.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			}
		}, 100);
	}

	/**
	 * Is it the same day regardless of the time?
	 */
	public static boolean isSameDay(Date date1, Date date2) {

		// Both dates are truncated to midnight in the default time zone, so comparing the two
		// instants compares only the calendar day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		resetToMidnight(cal);
		Calendar nextDayCal = Calendar.getInstance();
		nextDayCal.setTime(date2);
		resetToMidnight(nextDayCal);

		return cal.compareTo(nextDayCal) == 0;
	}

	public static boolean isTomorrow(Date date) {

		Calendar cal = Calendar.getInstance();
		// Today plus one day is taken first, then its day, month and year are compared with those
		// of the given date.
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		int tomorrowDay = cal.get(Calendar.DAY_OF_MONTH);
		int tomorrowMonth = cal.get(Calendar.MONTH);
		int tomorrowYear = cal.get(Calendar.YEAR);

		cal.setTime(date);
		return tomorrowDay == cal.get(Calendar.DAY_OF_MONTH) &&
				tomorrowMonth == cal.get(Calendar.MONTH) &&
				tomorrowYear == cal.get(Calendar.YEAR);
	}

	/**
	 * This method is used to log AND show situations that cause errors (like crashes).
	 */
	public static void logAndShow(Activity activity, String LOG_TAG, Throwable e) {
		// The full stack trace goes to the log, while only a message is shown to the user.
		Log.e(LOG_TAG, "Error", e);
		String message = e.getMessage();
		// For GoogleJsonResponseException, the detail message replaces the exception message when present. Otherwise a
		// GoogleAuthException cause supplies it. Null falls back to the generic error string.
		if (e instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException gjre = ((GoogleJsonResponseException) e);
			GoogleJsonError details = gjre.getDetails();
			if (details != null) {
				message = details.getMessage();
			}
		} else if (e.getCause() instanceof GoogleAuthException) {
			GoogleAuthException gae = (GoogleAuthException) e.getCause();
			message = gae.getMessage();
		}

		showError(activity, message);
	}

	/**
	 * Unlike logAndShow, the already wrapped error text is what gets logged.
	 */
	public static void logAndShowError(Activity activity, String LOG_TAG, String message) {
		message = getErrorMessage(activity, message);
		Log.e(LOG_TAG, message);
		showErrorInternal(activity, message);
	}

	public static void logEventToAnalytics(Context context, String category, String action, String label) {
		try {
			// Any failure while sending is swallowed so analytics can never break the caller.
			EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
		} catch (Exception ignored) {
		}
	}

	public static void onActivityCreateSetTheme(Activity activity) {
		activity.setTheme(DuApplication.getContext().getThemeId());
	}

	public static Bitmap scaledBitmapFromResource(Context context, int resId, int dpSize) {
		int sizePx = Util.getDpSize(context, dpSize);
		BitmapDrawable originalBitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
		Bitmap originalBitmap = originalBitmapDrawable.getBitmap();
		return Bitmap.createScaledBitmap(originalBitmap, sizePx, sizePx, true);
	}

	public static void sendExceptionToAnalytics(Context context, Exception e) {
		// The description comes from StandardExceptionParser with the current thread name, is
		// prefixed with "Explicit: " and sent as non-fatal.
		EasyTracker.getInstance(context).send(MapBuilder.createException("Explicit: " + new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), e), false).build());
	}

	public static void showError(Activity activity, String originalMessage) {
		originalMessage = getErrorMessage(activity, originalMessage);
		showErrorInternal(activity, originalMessage);
	}

	public static void showKeyboard(final Context context, final View view) {
		// Shown on the UI thread about 400 ms after posting, with SHOW_IMPLICIT.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 400);
	}

	/**
	 * This method returns 00:00:00:000 of today's date.
	 */
	public static Calendar todayMidnight() {
		Calendar cal = Calendar.getInstance();
		resetToMidnight(cal);
		return cal;
	}

	public static int getDpSize(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;

		// Multiplies by screen density and truncates; for example 48 dp at density 1.5 gives 72
		// px.
		return (int) (dp * scale);
	}

	public static Drawable getDrawableByRef(Context context, int attrId) {
		// Resolves a theme attribute to its drawable; the TypedArray is recycled after reading
		// because it is a pooled resource.
		TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attrId});
		Drawable icon = array.getDrawable(0);
		array.recycle();
		return icon;
	}

	public static int getResourceIdByRef(Context context, int attrId) {
		TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attrId});
		// Returns 0 when the attribute does not resolve to a resource id.
		int resId = array.getResourceId(0, 0);
		array.recycle();
		return resId;
	}

	public static String getStringByRef(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so value.string holds the final string of the
		// attribute.
		context.getTheme().resolveAttribute(attrId, value, true);
		return value.string.toString();
	}

	private static String getErrorMessage(Activity activity, String originalMessage) {
		Resources res = activity.getResources();
		String message;
		// Null yields the generic error string; otherwise the message is inserted into the
		// error_format resource.
		if (originalMessage == null) {
			message = res.getString(R.string.error);
		} else {
			message = res.getString(R.string.error_format, originalMessage);
		}
		return message;
	}

	private static java.text.DateFormat getDateFormat(Context context) {
		return DateFormat.getDateFormat(context);
	}

	private static int[] getHourMinutesFromSnoozeString(String snoozeStr) {
		// Expects "hours:minutes"; a string without a colon or with non-numeric parts makes
		// parsing throw.
		String[] snoozeStrElements = snoozeStr.split(":");
		int hours = Integer.parseInt(snoozeStrElements[0]);
		int minutes = Integer.parseInt(snoozeStrElements[1]);

		return new int[]{hours, minutes};
	}

	private static String getSnoozeTimeString(Context context, int hours, int minutes) {
		String timeString;
		// Zero hours uses the minutes-only label, whole hours the hours-only label, and any other
		// mix the combined label.
		if (hours == 0) {
			timeString = context.getString(R.string.time_m, minutes);
		} else if (minutes == 0 && hours > 0) {
			timeString = context.getString(R.string.time_h, hours);
		} else {
			timeString = context.getString(R.string.time_hm, hours, minutes);
		}
		return timeString;
	}

	private static java.text.DateFormat getTimeFormat(Context context) {
		return DateFormat.getTimeFormat(context);
	}

	/**
	 * Clears only the time fields and leaves the date and time zone as they were.
	 */
	private static void resetToMidnight(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static void showErrorInternal(final Activity activity, final String message) {
		// Posts to the UI thread so errors can be shown from background threads; the toast uses
		// the long duration.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
