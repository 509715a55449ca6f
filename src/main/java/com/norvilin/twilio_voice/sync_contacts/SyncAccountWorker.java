package com.norvilin.twilio_voice.sync_contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashSet;

/**
 * Background job that rebuilds this app's raw contacts from the device's phone entries, one per
 * distinct number value.
 */
public final class SyncAccountWorker extends Worker {

    private final String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Email.ADDRESS
    };

    /**
     * @param appContext  The application [Context]
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public SyncAccountWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private final void syncContacts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Sorted by display name, so when two entries share a number, the name that sorts first is
        // the one written.
        Cursor contactsCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");


        // A null cursor skips the whole sync, leaving the existing raw contacts of this account
        // type in place.
        if (contactsCursor != null) {
            // Clear out duplicates
            HashSet<String> phoneNumbers = new HashSet<>();
            try (contactsCursor) {
                // Delete contacts, as the sync adapter, so the provider purges the rows instead of
                // only marking them deleted
                resolver.delete(ContactWriter.instance.buildSyncUri(ContactsContract.RawContacts.CONTENT_URI),
                        ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                        new String[]{"com.norvilin.twilio_voice.account"});

                int nameColumnIndex = contactsCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int nameIdIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                int phoneColumnIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int emailColumnIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                while (contactsCursor.moveToNext()) {
                    String name = contactsCursor.getString(nameColumnIndex);
                    String number = contactsCursor.getString(phoneColumnIndex);
                    String id = contactsCursor.getString(nameIdIndex);
                    String email = contactsCursor.getString(emailColumnIndex);
                    if (number != null) {
                        number = number.replace(" ", "");
                    }
                    // Only the first row seen for each number value is written; later rows with
                    // the same value are dropped.
                    if (!phoneNumbers.contains(number)) {
                        ContactRecord record = new ContactRecord(id, name, number, email);
                        ContactWriter.instance.addContact(context, record);
                        phoneNumbers.add(number);
                    }
                }
            }
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Do the work here--in this case, sync contacts.
        Context context = getApplicationContext();
        syncContacts(context);

        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }
}
