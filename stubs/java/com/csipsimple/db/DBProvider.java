/*
 * Stand-in for the CSipSimple account store (com.csipsimple.db.DBProvider): a ContentProvider over
 * one SQLite table of SipProfile rows at SipProfile.ACCOUNT_URI (authority "com.csipsimple.db").
 * Every change is announced with notifyChange on ACCOUNT_URI; SipService listens to it.
 */
package com.csipsimple.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.csipsimple.api.SipProfile;

public class DBProvider extends ContentProvider {

    /** Every column of an account row. */
    public static final String[] ACCOUNT_FULL_PROJECTION = SipProfile.columnNames();

    private static final String DB_NAME = "csipsimple_accounts.db";
    private static final int DB_VERSION = 1;
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only account URIs are matched here, unlike CSipSimple's provider, which also serves call
        // logs, filters, messages and account status; any other URI makes where throw
        // IllegalArgumentException and getType return null.
        MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
        MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNT_ID);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(SipProfile.ACCOUNTS_TABLE_NAME)
                    .append(" (").append(SipProfile.FIELD_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : ACCOUNT_FULL_PROJECTION) {
                if (!column.equals(SipProfile.FIELD_ID)) {
                    sql.append(", ").append(column);
                }
            }
            db.execSQL(sql.append(")").toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the accounts table with all its rows, where CSipSimple's provider keeps
            // existing accounts and migrates them by adding columns.
            db.execSQL("DROP TABLE IF EXISTS " + SipProfile.ACCOUNTS_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.csipsimple.account";
            case ACCOUNT_ID:
                return "vnd.android.cursor.item/vnd.csipsimple.account";
            default:
                return null;
        }
    }

    /** The selection narrowed to the row of an id URI. */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case ACCOUNTS:
                return selection;
            case ACCOUNT_ID:
                String byId = SipProfile.FIELD_ID + "=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
                where(uri, selection), selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? SipProfile.FIELD_ID + " ASC" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), SipProfile.ACCOUNT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ACCOUNTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
        if (id < 0) {
            return null;
        }
        notifyAccountsChanged();
        return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
                where(uri, selection), selectionArgs);
        if (n > 0) {
            notifyAccountsChanged();
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME, where(uri, selection), selectionArgs);
        if (n > 0) {
            notifyAccountsChanged();
        }
        return n;
    }

    /**
     * Only observers of ACCOUNT_URI hear of the change; unlike CSipSimple's provider, no
     * account-changed broadcast is sent.
     */
    private void notifyAccountsChanged() {
        getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
    }
}
