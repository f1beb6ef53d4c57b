/*
 * Represents a calendar event, filed under TaskList.CALENDARS, with a title, start and end dates
 * and an all-day flag. getDue reports the start date. Parcelling writes these fields after the
 * Task fields, with 0 standing for a null date. Equality compares hashes built from the id and the
 * start date.
 */
package com.du.android.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.du.android.core.util.Util;
import com.google.common.base.Objects;

import java.util.Date;

public class CalendarTask extends Task {
	private String calendarTitle;
	private Date startDate;
	private Date endDate;
	private boolean allDay;
	
	public static final Parcelable.Creator<CalendarTask> CREATOR = 
			new Parcelable.Creator<CalendarTask>() {
		
		@Override
		public CalendarTask createFromParcel(Parcel source) {
			return new CalendarTask(source);
		}

		@Override
		public CalendarTask[] newArray(int size) {
			return new CalendarTask[size];
		}
	};

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	/**
	 * The read order must match writeToParcel: title, start, end, then the all-day byte.
	 */
	private CalendarTask(Parcel source) {
		super(source);
		calendarTitle = source.readString();

		long startTime = source.readLong();
		startDate = startTime == 0 ? null : new Date(startTime);

		long endTime = source.readLong();
		endDate = endTime == 0 ? null : new Date(endTime);
		
		allDay = source.readByte() != 0;
	}
	
	public CalendarTask() {
		super(TaskList.CALENDARS);
	}
	
	public String getCalendarTitle() {
		return calendarTitle;
	}

	/**
	 * Due is always the start date, so anything set through the Task setter is not returned here.
	 */
	@Override
	public Date getDue() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns null for all-day events; otherwise returns "start - end", with each time formatted
	 * by Util.formatTime.
	 */
	@Override
	public String getTimeRepresentation(Context context) {
		return isAllDay() ? null 
				: Util.formatTime(context, startDate)
					+ " - "
					+ Util.formatTime(context, this.endDate);
	}
	
	@Override
	public int getViewType() {
		return 2;
	}

	/**
	 * Any two CalendarTasks with the same id and start date compare equal, whatever their title or
	 * end.
	 */
	@Override
	public boolean equals(Object other) {
		return (other != null && other instanceof CalendarTask &&
				Objects.equal(hashCode(), other.hashCode()));				
	}
	
	/**
	 * Sums the id hash and the start date hash; a null start contributes 0.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getId()) + (startDate == null ? 0 : startDate.hashCode());
	}


	public void setCalendarTitle(String calendarTitle) {
		this.calendarTitle = calendarTitle;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * The boolean is written as byte 1 or 0, which the parcel constructor reads back as != 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(calendarTitle);
		dest.writeLong(startDate == null ? 0 : startDate.getTime());
		dest.writeLong(endDate == null ? 0 : endDate.getTime());
		dest.writeByte((byte) (allDay ? 1 : 0));
	}
}
