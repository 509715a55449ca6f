// Stand-in for Android's contacts provider (absent under Robolectric), on SQLite: raw_contacts,
// data and settings, with inserts, deletes by selection, and queries of data, data/phones and
// data/<id> whose display_name comes from the raw contact's name row.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, DATA_ID = 4, SETTINGS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "data/#", DATA_ID);
        MATCHER.addURI("com.android.contacts", "settings", SETTINGS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.account_name, r.account_type,"
                        + " (SELECT COALESCE(n.data1, n.data2) FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                        + " AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return "raw_contacts";
            case DATA:
                return "data";
            case SETTINGS:
                return "settings";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // In this stub rows are removed at once, and data rows whose raw contact is gone go with
        // them. Android's contacts provider, for a caller that is not a sync adapter, only marks a
        // raw contact deleted until its sync adapter removes it.
        int count = db.delete(table(uri), selection, selectionArgs);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where;
        String[] whereArgs;
        switch (MATCHER.match(uri)) {
            case DATA:
                where = null;
                whereArgs = null;
                break;
            case PHONES:
                where = "mimetype = ?";
                whereArgs = new String[]{"vnd.android.cursor.item/phone_v2"};
                break;
            case DATA_ID:
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        return helper.getReadableDatabase().query("view_data", projection,
                DatabaseUtils.concatenateWhere(where, selection),
                selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub, unlike Android's contacts provider, which
        // returns the MIME type of the directory or item.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
