/*
 * Answers settings queries in tests. It pulls each quoted name out of the selection text and reads
 * that name from the platform's global, secure or system settings, chosen by the URI's last
 * segment. Only names that have a value become rows of _id, name and value. Writes are ignored.
 */
package org.telbelor.greenpower;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test host: the device's settings provider, answering name queries from the platform's settings. */
public class DeviceSettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "value" });
        // Only literal quoted names count. For example, name='a' OR name="b" yields a and b, a
        // selection using ? arguments yields an empty cursor, and a null selection makes matcher
        // throw.
        Matcher m = Pattern.compile("name=['\"]([^'\"]+)['\"]").matcher(selection);
        String table = uri.getLastPathSegment();
        while (m.find()) {
            String name = m.group(1);
            // Any last segment other than global or secure falls back to the system settings.
            String value = "global".equals(table) ? Settings.Global.getString(getContext().getContentResolver(), name)
                : "secure".equals(table) ? Settings.Secure.getString(getContext().getContentResolver(), name)
                : Settings.System.getString(getContext().getContentResolver(), name);
            if (value != null) {
                // The row id is the count before adding, so ids run 0, 1, 2 in the order the names
                // matched.
                cursor.addRow(new Object[] { cursor.getCount(), name, value });
            }
        }
        return cursor;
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
