package com.du.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.c.a.i;

import java.util.Calendar;

/**
 * A task for a contact's birthday in the current year, filed under TaskList.BIRTHDAYS and carrying
 * the contact's id.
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
		
		// The due time is the birthday moved into the current year. The reminder is the same day
		// with the hour set to 11.
		Calendar calendar = birthdayCalendar();
		this.setDue(calendar.getTime());
		
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		this.setReminder(calendar.getTime());
		
		// getAge counts calendar years only, so the text gives the age reached this year.
		this.setText(contact.getName() + " turns " + contact.getAge());	
		this.setId(contact.getId());
	}
	
	private Calendar birthdayCalendar() {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		
		// The calendar is lenient, so a 29 February birthday in a non-leap year rolls to 1 March.
		calendar.setTime(contact.getBirthday());
		calendar.set(Calendar.YEAR, currentYear);
		return calendar;
	}
		
	@Override
	public boolean equals(Object other) {
		return (other != null && other instanceof BirthdayTask &&
				i.a( Integer.valueOf(hashCode()),  Integer.valueOf(other.hashCode())));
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
