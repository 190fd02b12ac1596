/*
 * Registers a ContentProvider under the contacts authority so that contact queries in tests get
 * three rows of name and number. The same rows come back whatever URI, projection, selection or
 * sort is asked for. Ann appears twice with the same number, which lets tests check that
 * duplicates are listed once. The write methods change nothing and report nothing written.
 */
package com.pridavio.starpop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's contacts provider, for the tests: a fixed list, already sorted by name. */
public class Contacts extends ContentProvider {
    static void install() {
        // Must be called in a test before the code under test queries contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Columns are DISPLAY_NAME then NUMBER, whatever projection the caller passed.
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
        cursor.addRow(new Object[] {"Ann", "010-1111-2222"});
        cursor.addRow(new Object[] {"Ann", "010-1111-2222"});
        cursor.addRow(new Object[] {"Bob", "010-3333-4444"});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
