/*
 * Checks the contacts side of the app against ContactsProvider, registered under the contacts
 * authority, and a WorkManager that runs work synchronously. The first test shows that the
 * syncAccount call creates the app's account and requests one sync. Another shows that the sync
 * adapter replaces the app's own contacts with copies built from the phone's entries, and a third
 * that a contact's call row opens ContactActivity with a start-call intent. The last checks that
 * the sync and authenticator services are declared with their metadata and return binders.
 */
package com.ValneNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.providers.contacts.ContactsProvider;
import com.norvilin.twilio_voice.sync_contacts.AccountAuthenticatorService;
import com.norvilin.twilio_voice.sync_contacts.ContactActivity;
import com.norvilin.twilio_voice.sync_contacts.ContactRecord;
import com.norvilin.twilio_voice.sync_contacts.ContactWriter;
import com.norvilin.twilio_voice.sync_contacts.ContactsSyncAdapterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The account type the app's contacts are filed under. appRows selects by it, and
     * addPhoneEntry with it makes an entry look like one of the app's own.
     */
    private static final String ACCOUNT_TYPE = "com.norvilin.twilio_voice.account";
    /**
     * Mime type of the app's call data rows. addContact writes one such row per contact, and the
     * row's id is what the contact launch intent points at.
     */
    private static final String CALL_MIMETYPE = "vnd.android.cursor.item/vnd.com.norvilin.twilio_voice.call";

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Registers ContactsProvider for the contacts authority, so ContentResolver calls on
        // ContactsContract URIs reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The synchronous executor runs any enqueued work at once on the calling thread, so its
        // effects are visible when the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Writes one of the phone's own entries: a raw contact with a name row and a phone row. */
    private void addPhoneEntry(String accountType, String name, String number) {
        ContentValues account = new ContentValues();
        account.put("account_type", accountType);
        // The insert returns the new row's URI, and its last segment is the raw contact id that
        // the data rows point to.
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, account));
        // data1 holds the name in the name row and the number in the phone row; the provider reads
        // display_name back from the name row.
        for (String[] row : new String[][]{{"vnd.android.cursor.item/name", name}, {"vnd.android.cursor.item/phone_v2", number}}) {
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", rawId);
            data.put("mimetype", row[0]);
            data.put("data1", row[1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        }
    }

    /** The app's data rows as "mimetype display_name data1", sorted. */
    private List<String> appRows() {
        List<String> rows = new ArrayList<>();
        // Data rows come through the provider's joined view, which adds account_type and
        // display_name. Sorting by display_name and then mimetype keeps the order stable.
        try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"mimetype", "display_name", "data1"},
                "account_type = ?", new String[]{ACCOUNT_TYPE}, "display_name, mimetype")) {
            while (cursor.moveToNext()) {
                // Only the part of the mime type after the last slash is kept. Example:
                // vnd.android.cursor.item/phone_v2 with Ann and +15550100 gives "phone_v2 Ann
                // +15550100".
                rows.add(cursor.getString(0).substring(cursor.getString(0).lastIndexOf('/') + 1) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void syncAccountCreatesTheAccountAndRequestsASyncOncePerHour() {
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The first call adds one account, named by the auth_account string, and asks for one
        // manual, expedited sync of the contacts authority.
        assertEquals(true, dart.call("syncAccount", null));
        Account account = new Account(app.getString(R.string.auth_account), ACCOUNT_TYPE);
        assertEquals(List.of(account), List.of(AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));

        // After the account is removed by hand, a second syncAccount still answers true. It
        // neither adds the account back nor requests another sync, so the count on the status read
        // earlier stays 1.
        AccountManager.get(app).removeAccountExplicitly(account);
        assertEquals(true, dart.call("syncAccount", null));
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals(1, status.syncRequests);
    }

    @Test
    public void syncAdapterRebuildsTheAppContacts() throws Exception {
        // The phone's own entries: Bob and Ann share one number written two ways, Cy has an empty
        // number, and Dee has a distinct one. Old is already one of the app's contacts.
        addPhoneEntry("com.google", "Bob", "+15550100");
        addPhoneEntry("com.google", "Ann", "+1 555 0100");
        addPhoneEntry("com.google", "Cy", "");
        addPhoneEntry("com.google", "Dee", "+1 555 0199");
        addPhoneEntry(ACCOUNT_TYPE, "Old", "+15550000");

        // The service is bound with the sync adapter action, and the calling uid is set to the
        // system uid, as when the sync manager calls in.
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // startSync may return before the sync ends, so the test waits up to ten seconds on the
        // latch that onFinished counts down.
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter"))).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, new Account("ValneNix", ACCOUNT_TYPE), new Bundle());
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        // Old is gone and Cy, with its empty number, gets nothing. The shared number appears once,
        // under Ann, with its spaces removed. Each contact left gets a name row, a phone row and a
        // call row. The name row shows null in data1 while display_name still reads the name, so
        // the name is stored in another column.
        assertEquals(List.of(
                "name Ann null", "phone_v2 Ann +15550100", "vnd.com.norvilin.twilio_voice.call Ann +15550100",
                "name Dee null", "phone_v2 Dee +15550199", "vnd.com.norvilin.twilio_voice.call Dee +15550199"), appRows());
    }

    @Test
    public void contactLaunchAnswersTheInitialIntent() {
        // addContact writes a contact with a call row, whose _id is then looked up by the call
        // mime type.
        ContactWriter.instance.addContact(app, new ContactRecord("1", "Ann", "+15550100", null));
        String callRowId;
        try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"}, "mimetype = ?", new String[]{CALL_MIMETYPE}, null)) {
            cursor.moveToFirst();
            callRowId = cursor.getString(0);
        }
        // A VIEW intent on the call row's data URI is the form ContactActivity reads at launch.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + callRowId));
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        DartSide dart = new DartSide(activity);
        // getInitialIntent answers with a startCallIntent built from that row: its phone number,
        // and its row id as identifier.
        assertEquals(Map.of("name", "startCallIntent", "data", Map.of("phoneNumber", "+15550100", "identifier", callRowId)),
                dart.call("getInitialIntent", null));

        // After resetInitialIntent, getInitialIntent answers an error, just as it does for an
        // activity started without intent data.
        assertEquals(true, dart.call("resetInitialIntent", null));
        assertTrue(((String) dart.call("getInitialIntent", null)).startsWith("error"));
        DartSide noData = new DartSide(Robolectric.buildActivity(ContactActivity.class).setup().get());
        assertTrue(((String) noData.call("getInitialIntent", null)).startsWith("error"));
    }

    @Test
    public void servicesAreDeclaredAndHandTheFrameworkTheirBinders() {
        // Each service is resolved by its action within the app's package, and its metadata must
        // point at the matching XML resources.
        PackageManager packageManager = app.getPackageManager();
        ResolveInfo sync = packageManager.resolveService(new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(R.xml.syncadapter, sync.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
        assertEquals(R.xml.contacts, sync.serviceInfo.metaData.getInt("android.provider.CONTACTS_STRUCTURE"));
        ResolveInfo auth = packageManager.resolveService(new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(R.xml.authenticator, auth.serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator"));

        // Binding each service must give a binder of the matching framework interface.
        assertNotNull(IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"))));
        assertNotNull(ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"))));
    }
}
