/*
 * Serves an in-memory carriers table to tests. A query whose URI ends in preferapn runs with the
 * selection 0, which matches no row, so no preferred APN is ever found. Other queries pass their
 * selection and arguments straight through. Inserts return the URI with the new row id appended,
 * updates change rows, and deletes do nothing.
 */
package org.telbelor.greenpower;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Test host: the device's APN table (telephony carriers), with no preferred APN. */
public class CarriersProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each provider instance starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, mcc TEXT, mnc TEXT, numeric TEXT, apn TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean preferred = "preferapn".equals(uri.getLastPathSegment());
        // The preferapn case also drops the arguments, because the fixed selection has no
        // placeholders.
        return db.query("carriers", projection, preferred ? "0" : selection, preferred ? null : args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A failed insert returns -1, which then becomes the last segment of the returned URI.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("carriers", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("carriers", values, selection, args);
    }
}
