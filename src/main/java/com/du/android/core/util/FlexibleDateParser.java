package com.du.android.core.util;

import android.content.Context;
import android.util.Log;

import com.du.android.core.DuApplication;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses a time string, trying several formats until one succeeds, in order to be able to handle 
 * a wide variety of time inputs.
 */
public class FlexibleDateParser {

	/**
	 * One ThreadLocal per format, because a SimpleDateFormat holds mutable state while parsing.
	 * Each thread builds its own instances lazily, and list order is the order in which formats
	 * are tried.
	 */
	private List<ThreadLocal<SimpleDateFormat>> threadLocals = new ArrayList<>();

	private static final String LOG_TAG = FlexibleDateParser.class.getName();

	public FlexibleDateParser(List<String> dateFormats, final TimeZone tz, final Context context) {
		// create the thread locals according to passed-in date formats

		Locale locale = (DuApplication.systemLocale == null) ? Locale.getDefault() : DuApplication.systemLocale;

		threadLocals.clear();
		for (final String format : dateFormats) {
			threadLocals.add(new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, locale);
					simpleDateFormat.setTimeZone(tz);
					// Strict parsing makes a format that doesn't fit reject the input rather than
					// roll fields over, so the next format gets a chance.
					simpleDateFormat.setLenient(false);
					return simpleDateFormat;
				}
			});
		}
	}

	public Date parseDate(String dateString) {
		Date date = null;
		if (!Strings.isNullOrEmpty(dateString)) {
			// try to parse according to all formats in order
			for (ThreadLocal<SimpleDateFormat> threadLocal : threadLocals) {
				SimpleDateFormat dateFormat = threadLocal.get();
				try {
					date = dateFormat.parse(dateString);
					// The first format that parses wins, so formats listed earlier take priority
					// over later ones.
					break;
				} catch (ParseException ignored) {
				}
			}

			if (date == null) {
				Log.w(LOG_TAG, "Unable to parse string " +dateString);
			}
		}

		// Null when Strings.isNullOrEmpty rejects the input or when no format matches.
		return date;
	}
}
