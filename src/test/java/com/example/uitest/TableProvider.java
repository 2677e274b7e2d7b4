package com.example.uitest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The tests' contacts or media provider (the host has neither): one in-memory SQLite table on
 * which each query runs the app's own selection and arguments. A phone lookup matches the number
 * at the end of its address.
 */
public class TableProvider extends ContentProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE t (_id INTEGER, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, photo_uri TEXT, title TEXT, artist TEXT, album TEXT)");
        return true;
    }

    /** A contact's number, as the contacts, phones and phone-lookup addresses give it. */
    public TableProvider contact(int id, String name, String number, int type) {
        db.execSQL("INSERT INTO t (_id, contact_id, display_name, data1, data2) VALUES (?, ?, ?, ?, ?)",
                new Object[]{id, id, name, number, type});
        return this;
    }

    public TableProvider audio(int id, String title, String artist, String album) {
        db.execSQL("INSERT INTO t (_id, title, artist, album) VALUES (?, ?, ?, ?)", new Object[]{id, title, artist, album});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            selection = "data1 = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query("t", projection, selection, args, null, null, sort);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
