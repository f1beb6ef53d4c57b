/*
 * Holds a contact's id, lookup id, name and birthday, plus maps of phones and emails in which a
 * true value marks the primary entry. Parcelling writes the strings, then the birthday as
 * milliseconds with 0 standing for null, then each map as a Bundle of booleans. getAge and
 * getPrimaryOrFirst derive values from these fields.
 */
package com.du.android.core.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.FluentIterable;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Contact implements Parcelable {
	private String id;
	private String lookupId;
	private String name;
	private Date birthday;

	/**
	 * The getters hand out these maps directly and the setters replace them, so outside changes
	 * affect the contact.
	 */
	private Map<String, Boolean> phones = new HashMap<String, Boolean>();
	private Map<String, Boolean> emails = new HashMap<String, Boolean>();

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/**
	 * The read order matches writeToParcel: id, lookupId, name, birthday, phones, emails.
	 */
	private Contact(Parcel source) {
		id = source.readString();
		lookupId = source.readString();
		name = source.readString();

		long bday = source.readLong();
		birthday = (bday == 0) ? null : new Date(bday);

		phones = bundleToMap(source.readBundle());
		emails = bundleToMap(source.readBundle());
	}

	/**
	 * Copies every key of the bundle together with its boolean value.
	 */
	private Map<String, Boolean> bundleToMap(Bundle bundle) {
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		for (String key : bundle.keySet())
			map.put(key, bundle.getBoolean(key));
		return map;
	}

	public Contact() {
	}

	public Contact(String id, String lookupId, String name, Date birthday) {
		this.id = id;
		this.lookupId = lookupId;
		this.name = name;
		this.birthday = birthday;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Subtracts birth year from current year, ignoring month and day: a December 2000 birthday
	 * gives 24 anywhere in 2024. A birthday must be set first.
	 */
	public int getAge() {
		Calendar today = Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);

		today.setTime(birthday);
		return currentYear - today.get(Calendar.YEAR);
	}

	public Date getBirthday() {
		return birthday;
	}

	public Map<String, Boolean> getEmails() {
		return emails;
	}

	public String getId() {
		return id;
	}

	public String getLookupId() {
		return lookupId;
	}

	public String getName() {
		return name;
	}

	public Map<String, Boolean> getPhones() {
		return phones;
	}

	public String getPrimaryEmail() {
		return getPrimaryOrFirst(getEmails());
	}

	public String getPrimaryPhone() {
		return getPrimaryOrFirst(getPhones());
	}

	/**
	 * Returns the first key flagged true. Otherwise it returns the first key in HashMap iteration
	 * order, which is not defined, or null for an empty map.
	 */
	private String getPrimaryOrFirst(Map<String, Boolean> items) {
		for (String item : items.keySet()) {
			if (items.get(item))
				return item;
		}
		return FluentIterable.from(items.keySet()).first().orNull();
	}

	private Bundle mapToBundle(Map<String, Boolean> map) {
		Bundle bundle = new Bundle();
		for (String key : map.keySet()) {
			bundle.putBoolean(key, map.get(key));
		}
		return bundle;
	}

	public void setBirthday(Date bithDate) {
		this.birthday = bithDate;
	}

	public void setEmails(Map<String, Boolean> emails) {
		this.emails = emails;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhones(Map<String, Boolean> phones) {
		this.phones = phones;
	}

	/**
	 * Write order must match the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(lookupId);
		dest.writeString(name);
		dest.writeLong(birthday == null ? 0 : birthday.getTime());

		dest.writeBundle(mapToBundle(phones));
		dest.writeBundle(mapToBundle(emails));
	}
}
