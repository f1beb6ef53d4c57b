package com.du.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.du.android.core.util.Util;
import com.google.common.base.Objects;

import java.util.Calendar;

/**
 * A task for a contact's coming birthday (this year's, or next year's once this year's has
 * passed), filed under TaskList.BIRTHDAYS and carrying the contact's id.
 */
public class BirthdayTask extends Task {
	private Contact contact;
	
	public static final Parcelable.Creator<BirthdayTask> CREATOR = 
			new Parcelable.Creator<BirthdayTask>() {
		
		@Override
		public BirthdayTask createFromParcel(Parcel source) {
			return new BirthdayTask(source);
		}

		@Override
		public BirthdayTask[] newArray(int size) {
			return new BirthdayTask[size];
		}
	};
	
	private BirthdayTask(Parcel source) {
		super(source);
		// Read order must match writeToParcel: superclass fields first, then the contact.
		contact = source.readParcelable(this.getClass().getClassLoader());
	}
	
	@SuppressWarnings("unused")
	public BirthdayTask() {		
	}
	
	public BirthdayTask(Contact contact) {
		super(TaskList.BIRTHDAYS);
		this.contact = contact;
		
		// The due time is the coming birthday. The reminder is the same day with the hour set to 11.
		Calendar calendar = birthdayCalendar();
		this.setDue(calendar.getTime());
		
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		this.setReminder(calendar.getTime());
		
		// getAge counts calendar years up to this year, so a birthday in next year adds one.
		int yearsAhead = calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR);
		this.setText(contact.getName() + " turns " + (contact.getAge() + yearsAhead));	
		this.setId(contact.getId());
	}
	
	private Calendar birthdayCalendar() {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		
		// The calendar is lenient, so a 29 February birthday in a non-leap year rolls to 1 March.
		calendar.setTime(contact.getBirthday());
		calendar.set(Calendar.YEAR, currentYear);
		// A birthday already past this year (a January one seen in December) is next year's.
		if (calendar.before(Util.todayMidnight())) {
			calendar.add(Calendar.YEAR, 1);
		}
		return calendar;
	}
		
	@Override
	public boolean equals(Object other) {
		return (other != null && other instanceof BirthdayTask &&
				Objects.equal(hashCode(), other.hashCode()));
	}
	
	public Contact getContact() {
		return contact;
	}

	@Override
	public int getViewType() {
		return 3;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(contact, flags);
	}
}
