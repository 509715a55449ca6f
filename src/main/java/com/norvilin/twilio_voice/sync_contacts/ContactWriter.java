package com.norvilin.twilio_voice.sync_contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Accesses Contact db and adds contacts
 */
public final class ContactWriter {

    /**
     * Stateless singleton; all state lives in the contacts provider.
     */
    public static final ContactWriter instance = new ContactWriter();

    private ContactWriter() {
    }

    /**
     * Helper method to append the isSyncOperation to a provided Uri and return the Uri.
     */
    Uri buildSyncUri(Uri uri) {
        // Marks the writes as made by a sync adapter, so the provider does not flag these rows as
        // local changes.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }


    /**
     * Add our contact
     */
    public final void addContact(Context context, ContactRecord user) {
        // Records with a null or empty phone are logged and skipped; no rows are written for them.
        if (user.getPhone() == null || user.getPhone().length() == 0) {
            Log.e("IS EMPTY", "phone = " + user.getPhone() +" email : "+user.getEmail());
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Add contact definition to make sure it is a sync operation.
        ContentProviderOperation.Builder rawContactInsert = ContentProviderOperation.newInsert(buildSyncUri(ContactsContract.RawContacts.CONTENT_URI))
                .withValue("account_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .withValue("account_type", "com.norvilin.twilio_voice.account");
        // This raw contact insert is operation 0 of the batch, which later operations reference.
        operations.add(rawContactInsert.build());

        ContentProviderOperation.Builder settingsInsert = ContentProviderOperation.newInsert(buildSyncUri(ContactsContract.Settings.CONTENT_URI))
                .withValue("account_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .withValue("account_type", "com.norvilin.twilio_voice.account")
                .withValue("ungrouped_visible", 1);
        // Makes this account's ungrouped contacts visible in contact lists.
        operations.add(settingsInsert.build());

        // The back reference fills raw_contact_id with the id created by operation 0, so the batch
        // order must be kept.
        ContentProviderOperation.Builder nameInsert = ContentProviderOperation.newInsert(buildSyncUri(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name")
                .withValue("data2", user.getName());
        operations.add(nameInsert.build());
        if (user.getPhone().length() > 0) {
            ContentProviderOperation.Builder phoneInsert = ContentProviderOperation.newInsert(buildSyncUri(ContactsContract.Data.CONTENT_URI))
                    .withValueBackReference("raw_contact_id", 0)
                    .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                    .withValue("data1", user.getPhone());
            operations.add(phoneInsert.build());
        }
        if (user.getPhone().length() > 0) {
            // The app's call action, declared in res/xml/contacts.xml; it opens ContactActivity.
            ContentProviderOperation.Builder callActionInsert = ContentProviderOperation.newInsert(buildSyncUri(ContactsContract.Data.CONTENT_URI))
                    .withValueBackReference("raw_contact_id", 0)
                    .withValue("mimetype", "vnd.android.cursor.item/vnd.com.norvilin.twilio_voice.call")
                    .withValue("data1", user.getPhone());
            operations.add(callActionInsert.build());
        }
        if (user.getEmail() != null && user.getEmail().length() == 0) {
        }
        try {
            Log.d("voice", "Add Phone Number: " + user.getPhone() + " id = " +user.getId());
            // The batch is applied as one unit; any failure is printed and rethrown to the
            // caller.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception throwable ) {
            throwable.printStackTrace();
            throw new RuntimeException(throwable);
        }

    }
}
