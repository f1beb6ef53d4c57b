package com.du.android.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.du.android.R;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.Contact;
import com.du.android.core.util.FlexibleDateParser;
import com.du.android.core.util.Util;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Contacts manager.
 */
public class ContactsManager {

    private static final String LOG_TAG = "ContactsManager";

    private Context context;

    private FlexibleDateParser dateParser;

    /**
     * Creates a contacts manager for specified context.
     * @param context context to be used to perform work.
     */
    public ContactsManager(Context context) {
        this.context = context;

        // contacts may have various dates in specialized formats.
        List<String> parsers = Arrays.asList(
                "yyyy-MM-dd",
                "MMMMM d, yyyy",
                "dd/MM/yyyy",
                "dd-MM-yyyy",
                "MM/dd/yyyy",
                "--MM-dd",
                "d MMMM yyyy");
        // The "--MM-dd" pattern matches birthdays stored without a year, e.g. "--03-14".
        dateParser = new FlexibleDateParser(parsers, TimeZone.getDefault(), context);
    }

    /**
     * Create text Intent.
     * @param task birthday task.
     * @param context context used to execute work.
     * @return {@link Intent} instance.
     */
    public static Intent createSendTextIntent(BirthdayTask task, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.bd_text));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.happy_birthday));
        // Email and phone extras are added only when present, so receiving apps never get null
        // values.
        if (task.getContact().getPrimaryEmail() != null) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {task.getContact().getPrimaryEmail()});
        }
        if (task.getContact().getPrimaryPhone() != null) {
            sendIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, task.getContact().getPrimaryPhone());
        }
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Fill contact details
     * @param contacts contacts list to have details added.
     */
    private void fillContactDetails(Iterable<Contact> contacts) {
        ContentResolver cr = context.getContentResolver();
        for (Contact contact : contacts) {
            // One query per contact fetches both its email and phone rows by lookup key.
            Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    "lookup= ? AND (mimetype=? OR mimetype=?)",
                    new String[] {
                            "" + contact.getLookupId(),
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "contact_id");
            while (c.moveToNext()) {

                String data1 = c.getString(c.getColumnIndex("data1"));
                String type = c.getString(c.getColumnIndex("mimetype"));
                // IS_PRIMARY is a common Data column, so the Phone constant also reads it
                // correctly for email rows.
                int isPrimary = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                Log.d(LOG_TAG, contact.getId() + ", name=" + contact.getName()  + ", data1=" + data1 + ",type=" + type);
                if (Objects.equal(type, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // Each address is stored with its primary flag, where a column value of 1
                    // means primary.
                    contact.getEmails().put(data1, isPrimary == 1);
                } else if (Objects.equal(type, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    contact.getPhones().put(data1, isPrimary == 1);
                }
            }
            c.close();
        }
    }

    /**
     * Get all contacts that have valid birth dates.
     * @return list of contacts with birth dates.
     */
    private List<Contact> getAllContactsWithBirthdays() {
        Cursor c = getBDCursor();

        // Query and loop for every birthday
        int contactIdCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID);
        int lookupIdCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.LOOKUP_KEY);
        int bdCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
        int nameCol = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        List<Contact> contacts = new ArrayList<>();
        while (c.moveToNext()) {
            String name = c.getString(nameCol);
            String startDate = c.getString(bdCol);
            String contactId = c.getString(contactIdCol);
            String lookupId = c.getString(lookupIdCol);

            // Rows whose date parseDate cannot turn into a Date (it returns null) are left out.
            Date date = dateParser.parseDate(startDate);
            if (date != null) {
                contacts.add(new Contact(contactId, lookupId, name, date));
            }
        }
        c.close();
        return contacts;
    }

    /**
     * Get cursor to read contact birthdays.
     * @return Contacts cursor.
     */
    private Cursor getBDCursor() {
        // Selects Data rows of the event mimetype whose type is birthday. TYPE_BIRTHDAY is an int,
        // so it is inlined into the selection string.
        return context.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Event.LOOKUP_KEY,
                                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Event.START_DATE},
                        ContactsContract.Data.MIMETYPE + "= ? AND " +
                                ContactsContract.Contacts.Data.DATA2 + "=" +
                                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                        new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                        null);
    }

    /**
     * Get contacts with upcoming birthdays.
     * @param days day spread to be considered.
     * @return contacts with upcoming birthdays.
     */
    public Iterable<Contact> getContactsWithUpcomingBirthdays(final int days) {
        Iterable<Contact> result;
        try {
            List<Contact> contacts = getAllContactsWithBirthdays();

            // The filter reuses and mutates cal, so today's day of year and year are read before the
            // filter runs.
            final Calendar cal = Calendar.getInstance();
            final int todaysDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            final int currentYear = cal.get(Calendar.YEAR);

            result = Iterables.filter(contacts, new Predicate<Contact>() {
                @Override
                public boolean apply(Contact input) {
                    // The birthday is moved into the current year, as BirthdayTask does, so a birth
                    // year with another leap day count doesn't shift its day of year.
                    cal.setTime(input.getBirthday());
                    cal.set(Calendar.YEAR, currentYear);
                    int contactBirthDayofYear = cal.get(Calendar.DAY_OF_YEAR);
                    // Days from today to today + days match. A birthday already past this year
                    // counts in the next one: today 360 with days 10 accepts 360 to 370, and a
                    // birthday on day 3 is day 368 of that count in a 365-day year.
                    if (contactBirthDayofYear < todaysDayOfYear) {
                        contactBirthDayofYear += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                    }
                    return (todaysDayOfYear + days >= contactBirthDayofYear &&
                            todaysDayOfYear <= contactBirthDayofYear);
                }
            });

            // Only contacts that passed the filter get their phone and email details filled.
            fillContactDetails(result);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get Upcoming birthdays");
            Util.sendExceptionToAnalytics(context, e);
            // Any failure yields an empty result instead of propagating.
            result = new ArrayList<>();
        }
        return result;
    }
}
