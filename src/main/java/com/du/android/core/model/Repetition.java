package com.du.android.core.model;

import android.content.Context;
import android.util.Log;

import com.du.android.core.R;
import com.du.android.core.util.Util;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Data bean class, which handles RRULE operations
 */
public class Repetition implements Serializable {
	private static final String LOG_TAG = "Repetition";

	/**
	 * The rule is edited in place by the with/for/add/remove methods, which return this for
	 * chaining. start is kept separately and used only when building date iterators.
	 */
	private RRule rule;
	private Date start;

	public Repetition(Frequency frequency, Date start) {
		this.rule = new RRule();
		rule.setFreq(frequency);
		this.start = start;
	}

	/**
	 * Create {@link Repetition} bean from RRULE string
	 * 
	 * @param rdata
	 *            string to parse rule from
	 * @param start
	 *            start date
	 * @return {@link Repetition} created instance
	 */
	public static Repetition fromRRule(String rdata, Date start) {
		// Starting from MONTHLY means a parse failure still returns a usable Repetition with the
		// given start instead of null. The error is only logged.
		Repetition result = new Repetition(Frequency.MONTHLY, start);
		try {
			result.rule = new RRule(rdata);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to create RRULE from string " + rdata, e);
		}
		return result;
	}

	/**
	 * Returns frequency string representation
	 * 
	 * @param frequency
	 * @param context
	 * @return string representation
	 */
	public static String getFrequencyName(Frequency frequency,
			Context context) {
		String name;
		switch (frequency) {
			case DAILY:
				name = context.getResources().getString(R.string.daily);
				break;
			case WEEKLY:
				name = context.getResources().getString(R.string.weekly);
				break;
			case MONTHLY:
				name = context.getResources().getString(R.string.monthly);
				break;
			case YEARLY:
				name = context.getResources().getString(R.string.yearly);
				break;
			// Frequencies without their own label fall back to the weekly label.
			default:
				name = context.getResources().getString(R.string.weekly);
		}
		return name;
	}

	/**
	 * Add WEEKDAY to week day list if current frequency is WEEKLY
	 * 
	 * @param wday
	 *            name of a {@link Weekday} constant
	 * @return this
	 */
	public Repetition addWeekDay(String wday) {
		// wday must exactly match a constant name of Weekday, or valueOf throws
		// IllegalArgumentException. The set drops duplicates, but the rebuilt list follows HashSet
		// order, not insertion order.
		if (rule.getFreq() == Frequency.WEEKLY) {

			List<WeekdayNum> wdayList = rule.getByDay();
			WeekdayNum wdayToAdd = new WeekdayNum(0,
					Weekday.valueOf(wday));

			Set<WeekdayNum> set = new HashSet<WeekdayNum>(wdayList); // to avoid duplicates
			set.add(wdayToAdd);
			rule.setByDay(new ArrayList<WeekdayNum>(set));

		} else {
			// cannot set WEEKDAY if not WEEKLY
			rule.setByDay(null);
		}
		return this;
	}

	/**
	 * Repetition is repeated forever
	 * 
	 * @return this
	 */
	public Repetition forForever() {
		rule.setCount(0);
		rule.setUntil(null);
		return this;
	}

	/**
	 * Set months for yearly repetition
	 * 
	 * @param months
	 *            months of the year
	 * @return this
	 */
	public Repetition forMonths(int[] months) {
		if (rule.getFreq() == Frequency.YEARLY) {
			rule.setByMonth(months);
		} else {
			// clear if not yearly
			rule.setByMonth(new int[0]);
		}
		return this;
	}

	/**
	 * Set week days for this rule. Clears if repetition is not weekly
	 * 
	 * @param weekDays
	 * @return this
	 */
	public Repetition forWeekDays(List<Weekday> weekDays) {
		if (rule.getFreq() == Frequency.WEEKLY) {
			List<WeekdayNum> wdayList = new ArrayList<WeekdayNum>();
			for (Weekday wday : weekDays) {
				// Uses the same 0 first argument as addWeekDay and removeWeekDay.
				wdayList.add(new WeekdayNum(0, wday));
			}
			rule.setByDay(wdayList);
		} else {
			rule.setByDay(null);
		}
		return this;
	}
	


	/**
	 * Get rules COUNT part
	 * 
	 * @return COUNT
	 */
	public int getCount() {
		return rule.getCount();
	}

	/**
	 * @param date
	 *            mark to search from
	 * @return next closest date from this repetition
	 */
	public Date getDateAfter(Date date) {
		// At most 360 occurrences from the start are examined, so a date beyond the 360th
		// occurrence gives null. Skipping the first occurrence means the start itself is never
		// returned.
		Iterator<LocalDate> iter = getDateIterator(360);
		// skip the first occurrence
		Iterators.advance(iter, 1);
		while (iter.hasNext()) {
			LocalDate nextDate = iter.next();
			Date nextD = nextDate.toDateTimeAtStartOfDay().toDate();
			if (nextD.getTime() > date.getTime()) {
				return nextD;
			}
		}
		return null;
	}

	/**
	 * @param date
	 *            mark to search before
	 * @return previous closest date from this repetition
	 */
	public Date getDateBefore(Date date) {
		// Loads up to 360 occurrences into memory and walks them newest first. Unlike
		// getDateAfter, the first occurrence can be returned. Gives null if no occurrence is
		// earlier than date.
		Iterator<LocalDate> iter = getDateIterator(360);

		// dates in reverse order
		List<LocalDate> dateList = Lists.reverse(Lists.newArrayList(iter));
		for (LocalDate nextDate : dateList) {
			Date nextD = nextDate.toDateTimeAtStartOfDay().toDate();
			if (nextD.getTime() < date.getTime()) {
				return nextD;
			}
		}
		return null;
	}

	/**
	 * Get date iterator for this repetition
	 * 
	 * @param limit
	 *            limit dates to return
	 * @return date iterator
	 */
	public Iterator<LocalDate> getDateIterator(int limit) {
		// Returns null when the string from toRRule() cannot be parsed.
		Iterator<LocalDate> iterator = null;
		try {
			LocalDate dateTime = LocalDate.fromDateFields(getStart());
			iterator = Iterators.limit(LocalDateIteratorFactory.createLocalDateIterator(this.toRRule(),
					dateTime, DateTimeZone.getDefault(), true), limit);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "Unable to create DateIterator from RRULE " + this.toRRule(), e);
		}
		return iterator;
	}

	/**
	 * Get frequency
	 * 
	 * @return frequency
	 */
	public Frequency getFreq() {
		return rule.getFreq();
	}

	/**
	 * Get repetition interval
	 * 
	 * @return interval used in repetition
	 */
	public int getInterval() {
		return rule.getInterval();
	}

	/**
	 * Get repetition months
	 * 
	 * @return BYMONTH
	 */
	public int[] getMonths() {
		return rule.getByMonth();
	}

	/**
	 * Get start date
	 * 
	 * @return starting date
	 */
	public Date getStart() {
		return start;
	}

	/**
	 * Get Untill date
	 * 
	 * @return until date or NULL if not set
	 */
	public Date getUntil() {
		DateValue until = rule.getUntil();
		Date untilDate = null;
		if (until != null) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			// The −1 undoes the +1 applied in withUntil, because java.util.Calendar months start
			// at 0. The time of day comes from the current moment, so only the date part is
			// meaningful.
			cal.set(until.year(),
					until.month() - 1, until.day());
			untilDate = cal.getTime();
		}
		return untilDate;
	}

	/**
	 * Get week day list of this repetition
	 * 
	 * @return List of weekdays
	 */
	public List<Weekday> getWeekDays() {
		Function<WeekdayNum, Weekday> toWeekday = new Function<WeekdayNum, Weekday>() {
			@Override
			public Weekday apply(WeekdayNum nwday) {
				return nwday.wday;
			}
		};
		return Lists.newArrayList(Iterables.transform(rule.getByDay(), toWeekday));
	}

	/**
	 * Is repeated forever
	 * 
	 * @return true if this repetition is FOREVER
	 */
	public boolean isForever() {
		// Forever means a count of 0 together with no until date.
		return getCount() == 0 && getUntil() == null;
	}

	/**
	 * Remove weekday from week days of a repetition
	 * 
	 * @return this
	 */
	public Repetition removeWeekDay(String wday) {
		if (rule.getFreq() == Frequency.WEEKLY) {
			List<WeekdayNum> wdayList = rule.getByDay();
			WeekdayNum wdayToRemove = new WeekdayNum(0,
					Weekday.valueOf(wday));
			Set<WeekdayNum> set = new HashSet<WeekdayNum>(wdayList);
			set.remove(wdayToRemove);
			rule.setByDay(new ArrayList<WeekdayNum>(set));
		} else {
			// For non-weekly rules the existing list is cleared in place, whereas addWeekDay and
			// forWeekDays pass null.
			rule.getByDay().clear();
		}
		return this;
	}

	/**
	 * Sets start date.
	 * 
	 * @param start
	 *            the start to set
	 * @return this
	 */
	public Repetition withStart(Date start) {
		this.start = start;
		return this;
	}

	/**
	 * Returns RRULE string representing this {@link Repetition}
	 * 
	 * @return RRULE for this {@link Repetition}
	 */
	public String toRRule() {
		return rule.toIcal();
	}

	/**
	 * Get human readable representation of this repetition
	 * 
	 * @param context
	 *            to load resources
	 * @return human readable string
	 */
	public String toReadableString(Context context) {
		// An until date takes precedence over a count in the text. With neither set, only the
		// frequency name is shown.
		String result = Repetition.getFrequencyName(getFreq(), context);
		if (getUntil() != null) {
			result += ", "
					+ context.getResources().getString(
							R.string.untilDate,
							Util.formatDate(context, getUntil()));
		} else if (getCount() > 0) {
			String times = context
					.getResources()
					.getQuantityString(
							R.plurals.times,
							getCount(),
							getCount());
			result += ", " + context.getString(R.string.repetition_for) + " "
					+ times;
		}
		return result;
	}

	/**
	 * Set COUNT of this repetition. Set Until to null
	 * 
	 * @param count
	 * @return this
	 */
	public Repetition withCount(int count) {
		rule.setUntil(null);
		rule.setCount(count);
		return this;
	}

	/**
	 * REpetition will be repeated until date value
	 * 
	 * @param date
	 * @return this
	 */
	public Repetition withUntil(Date date) {
		// Only year, month and day of date are kept, and its time of day is dropped. A date in
		// March has Calendar.MONTH 2, which is passed on as 3.
		rule.setCount(0);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(date);
		DTBuilder until = new DTBuilder(
				cal.get(java.util.Calendar.YEAR),
				cal.get(java.util.Calendar.MONTH) + 1,
				cal.get(java.util.Calendar.DATE));
		rule.setUntil(until.toDate());
		return this;
	}

	public Repetition withFreq(Frequency freq) {
		rule.setFreq(freq);
		if (freq != Frequency.WEEKLY) {
			// Moving away from WEEKLY empties the weekday list, so the rule keeps no weekday
			// entries.
			rule.getByDay().clear();
		}
		return this;
	}

	/**
	 * Set interval for this repetition
	 * 
	 * @param interval
	 * @return this
	 */
	public Repetition withInterval(int interval) {
		rule.setInterval(interval);
		return this;
	}
}
