/*
 * Turns mobile data off and on by rewriting rows of the telephony carriers provider. It appends a
 * ".GREENPOWER" marker to the type or apn column of the chosen APNs, and strips it again to
 * restore them. The constructor picks those APNs once, from the preferred-APN row or else from the
 * filtered carrier list, and caches them in apns. addSuffixToApns and removeSuffixFromApns mutate
 * those cached entries and write each one back through updateApn. isNotGreenpowerApn then reads
 * the marked state from the cache without querying the provider again.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.mobiledata.ApnEntry.ApnType;

public final class ApnAdapter {

    /**
     * Table of every carrier APN row; getAllApns queries it and updateApn writes to it.
     */
    private static final Uri CARRIERS_URI =
            Uri.parse("content://telephony/carriers");

    /**
     * Single-row view of the preferred APN, which initDefaultApn reads first.
     */
    private static final Uri PREFERAPN_URI =
            Uri.parse("content://telephony/carriers/preferapn");

    protected String TAG = getClass().getSimpleName();
    private ContentResolver contentResolver;
    private AppLicenseManager configuration;

    protected TelephonyManager telephonyManager;
    /**
     * Raw Vector of ApnEntry, filled once in the constructor and never replaced, so later provider
     * changes are not seen. It is never null but can be empty.
     */
    private Vector apns = null;

    public ApnAdapter(final Context context) {
        DebugLog.verbose(TAG, "APNAdapter()");

        contentResolver = context.getContentResolver();
        configuration = AppLicenseManager.getInstance(context);
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Must run after contentResolver and telephonyManager are set, because initActiveApns
        // queries the provider and reads the SIM operator.
        apns = initActiveApns();
    }

    /**
     * Marks every comma-separated entry, so "default,supl" becomes
     * "default.GREENPOWER,supl.GREENPOWER". If the suffix already occurs anywhere in the value,
     * the value is returned unchanged, so a second call does not double the marker. Null comes
     * back as null.
     */
    private String addSuffix(String value, final String suffix) {
        DebugLog.verbose(TAG, "addSuffix value: " + value);

        if (value == null) {
            DebugLog.verbose(TAG, "Null value");
            return value;
        }

        if (value.indexOf(suffix) == -1) {
            // no suffix yet, append it to every comma separated entry

            final String array[] = value.split(",");

            // The original text now lives only in array, and the loop rebuilds value with the
            // suffix after each piece.
            value = "";

            for (int i = 0; i < array.length; i++) {
                value += array[i];

                value += suffix;

                // this is not the last element, then add a comma at the end
                if (i < array.length - 1) {
                    value += ",";
                }
            }
        } else {
            DebugLog.verbose(TAG, "value already contains suffix: " + value);
        }

        return value;
    }

    /**
     * Returns false when the field selected by the entry's ApnType contains the marker;
     * APN_AND_TYPE checks both fields. An UNDEFINED entry, or one whose selected field lacks the
     * marker, gives true.
     */
    public static boolean isNotGreenpowerApn(final ApnEntry a) {
        final ApnType type = a.getApnType();
        boolean result = true;

        if (type == ApnType.TYPE_ONLY) {
            if (a.getType().contains(".GREENPOWER")) {
                result = false;
            }
        } else if (type == ApnType.APN_ONLY) {
            if (a.getApn().contains(".GREENPOWER")) {
                result = false;
            }
        } else if (type == ApnType.APN_AND_TYPE) {
            if (a.getType().contains(".GREENPOWER")
                    || a.getApn().contains(".GREENPOWER")) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Strips every occurrence through replaceAll, so "default.GREENPOWER,supl.GREENPOWER" becomes
     * "default,supl". Values without the suffix, and null, pass through unchanged.
     */
    private String removeSuffix(String value, final String suffix) {
        DebugLog.verbose(TAG, "removeSuffix value: " + value);

        if (value == null) {
            DebugLog.verbose(TAG, "Null value");
            return value;
        }

        if (value.indexOf(suffix) != -1) {
            // got a suffix, so remove it
            value = value.replaceAll(suffix, "");
        } else {
            DebugLog.verbose(TAG, "value does not already contain suffix: "
                    + value);
        }

        return value;
    }

    /**
     * Writes name, type and apn, keyed on _id.
     * Returns false when the id is null or the update throws.
     */
    private boolean updateApn(final ApnEntry apn) {
        DebugLog.debug(TAG, "updateAPN() to: " + apn);

        try {
            final ContentValues values = new ContentValues();
            if (apn.getId() != null) {
                values.put("_id", apn.getId());
                values.put("name", apn.getName());
                values.put("type", apn.getType());
                values.put("apn", apn.getApn());

                // The where clause is built by concatenating the id. The count of updated rows is
                // not checked, so true only means the call returned without throwing.
                contentResolver.update(CARRIERS_URI, values,
                        "_id=" + apn.getId(), null);
                return true;
            }

        } catch (final Exception ex) {
            DebugLog.verbose(TAG, ex.getMessage());
        }

        return false;
    }

    /**
     * Reads every carrier row into an ApnEntry with ApnType.UNDEFINED; initActiveApns classifies
     * only the rows it keeps. Returns null when the cursor is null or empty. After an exception it
     * returns whatever was collected so far, which may be a partial list or null.
     */
    private Collection getAllApns() {
        DebugLog.debug(TAG, "getAllAPNs()");

        Cursor apnCursor = null;
        Vector v = null;

        try {
            apnCursor = contentResolver.query(CARRIERS_URI, new String[] {
                    "_id", "name", "type", "mcc", "mnc",
                    "numeric", "apn" }, null, null, null);

            if (apnCursor == null || !apnCursor.moveToFirst()) {
                return null;
            }

            v = new Vector();
            do {
                // Column indexes follow the projection order, which matches the constructor order
                // id, name, type, mcc, mnc, numeric, apn.
                final ApnEntry apn = new ApnEntry(apnCursor.getString(0),
                        apnCursor.getString(1), apnCursor.getString(2),
                        apnCursor.getString(3), apnCursor.getString(4),
                        apnCursor.getString(5), apnCursor.getString(6),
                        ApnType.UNDEFINED);

                v.add(apn);

            } while (apnCursor.moveToNext());

            return v;

        } catch (final Exception ex) {
            DebugLog.verbose(TAG, ex.getMessage());

        } finally {
            if (apnCursor != null) {
                apnCursor.close();
            }
        }

        return v;
    }

    /**
     * A non-null type wins, so an entry with both type and apn set becomes TYPE_ONLY and only its
     * type gets marked. APN_AND_TYPE is never assigned here. When both fields are null, the
     * existing ApnType is kept.
     */
    private ApnEntry classifyApn(final ApnEntry apn) {
        if (apn.getType() != null) {
            DebugLog.debug(TAG, "TYPE_ONLY");
            apn.setApnType(ApnType.TYPE_ONLY);

        } else if (apn.getApn() != null) {
            DebugLog.debug(TAG, "APN_ONLY");
            apn.setApnType(ApnType.APN_ONLY);

        }
        return apn;
    }

    /**
     * Picks the APNs to control. It uses the preferred APN if there is one, otherwise the only
     * carrier row if exactly one exists. Failing both, it keeps every row whose numeric equals the
     * SIM operator and whose type and apn do not mention "mms". For example, with SIM operator
     * "12345", a row with numeric "12345" and type "default" is kept, but one with type "mms" is
     * not. The result is empty when nothing matches.
     */
    private Vector initActiveApns() {

        final Vector list = new Vector();

        final ApnEntry apn = initDefaultApn();

        if (apn != null) {
            list.add(apn);
        } else {
            final Collection col = getAllApns();

            if (col != null) {
                DebugLog.debug(TAG, "APN list size: " + col.size());

                if (col.size() == 1) {
                    final ApnEntry oneAPN = (ApnEntry) col.iterator().next();
                    DebugLog.debug(TAG, "oneAPN found: " + oneAPN);

                    list.add(classifyApn(oneAPN));

                } else if (telephonyManager != null) {
                    final String simOperator = telephonyManager
                            .getSimOperator();

                    DebugLog.debug(TAG, "simOperator: " + simOperator);

                    if (simOperator != null) {
                        final Iterator it = col.iterator();

                        while (it.hasNext()) {
                            final ApnEntry oneAPN = (ApnEntry) it.next();

                            // Both sides are trimmed and compared ignoring case. A null type or
                            // apn counts as not containing "mms", so the row stays eligible.
                            if (oneAPN.getNumeric() != null
                                    && simOperator.trim().equalsIgnoreCase(
                                            oneAPN.getNumeric().trim())
                                    && (oneAPN.getType() == null || !oneAPN
                                            .getType().contains("mms"))
                                    && (oneAPN.getApn() == null || !oneAPN
                                            .getApn().contains("mms"))) {
                                DebugLog.debug(TAG, "oneAPN found: " + oneAPN);

                                list.add(classifyApn(oneAPN));
                            }
                        }
                    }
                }
            }
        }

        DebugLog.debug(TAG, "initActiveAPN() returns " + list.size()
                + " items");

        return list;
    }

    /**
     * Initializes access point from "preferAPN" table.
     */
    private ApnEntry initDefaultApn() {
        ApnEntry apn = null;
        Cursor apnCursor = null;

        AppLicenseManager.isPremiumEnabled();

        try {
            apnCursor = contentResolver.query(
                    PREFERAPN_URI,
                    new String[] { "_id", "name", "type", "mcc",
                            "mnc", "numeric", "apn" }, null, null,
                    null);

            // Only the first row is used. The entry starts as TYPE_ONLY, and classifyApn may
            // switch it to APN_ONLY or leave it when both fields are null.
            if (apnCursor != null && apnCursor.moveToFirst()) {
                apn = new ApnEntry(apnCursor.getString(0),
                        apnCursor.getString(1), apnCursor.getString(2),
                        apnCursor.getString(3), apnCursor.getString(4),
                        apnCursor.getString(5), apnCursor.getString(6),
                        ApnType.TYPE_ONLY);

                apn = classifyApn(apn);
            }

        } catch (final Exception e) {
            DebugLog.warn(TAG, "Exception in initDefaultAPN: " + e.getMessage());

        } finally {
            if (apnCursor != null) {
                apnCursor.close();
            }
        }

        DebugLog.debug(TAG, "initDefaultAPN() returns: " + apn);
        // Null when there is no preferred row or the query throws, which sends initActiveApns to
        // the full carrier list.
        return apn;
    }

    /**
     * Unmarks the cached APNs. Any exception is logged and swallowed, so callers can invoke this
     * without a guard.
     */
    protected final void cleanupApn() {
        DebugLog.info(TAG, "cleanupAPN");

        try {
            removeSuffixFromApns(apns);

        } catch (final Exception e) {
            DebugLog.warn(TAG, "Exception in cleanupAPN: " + e.getMessage());
        }
    }

    /**
     * Marks each entry according to its ApnType, mutating the cached object in place, then writes
     * it back. A failed write does not stop the loop, because the result is the AND of all writes.
     * An empty collection therefore gives true, and a single failure gives false. UNDEFINED
     * entries are still written, with unchanged values.
     */
    protected final boolean addSuffixToApns(final Collection col) {
        boolean result = true;
        final Iterator it = col.iterator();

        while (it.hasNext()) {
            final ApnEntry apn = (ApnEntry) it.next();

            final ApnType type = apn.getApnType();

            if (type == ApnType.TYPE_ONLY) {
                apn.setType(addSuffix(apn.getType(), ".GREENPOWER"));

            } else if (type == ApnType.APN_ONLY) {
                apn.setApn(addSuffix(apn.getApn(), ".GREENPOWER"));

            } else if (type == ApnType.APN_AND_TYPE) {
                apn.setApn(addSuffix(apn.getApn(), ".GREENPOWER"));
                apn.setType(addSuffix(apn.getType(), ".GREENPOWER"));

            }

            result &= updateApn(apn);
        }

        return result;
    }

    /**
     * Returns the field itself, so callers iterate over the same entries this adapter mutates.
     */
    protected final Vector getApns() {
        return apns;
    }

    /**
     * Mirror of addSuffixToApns using removeSuffix, with the same in-place mutation,
     * continue-on-failure loop and AND-ed result.
     */
    protected final boolean removeSuffixFromApns(final Collection col) {
        boolean result = true;
        final Iterator it = col.iterator();

        while (it.hasNext()) {
            final ApnEntry apn = (ApnEntry) it.next();

            final ApnType type = apn.getApnType();

            if (type == ApnType.TYPE_ONLY) {
                apn.setType(removeSuffix(apn.getType(), ".GREENPOWER"));

            } else if (type == ApnType.APN_ONLY) {
                apn.setApn(removeSuffix(apn.getApn(), ".GREENPOWER"));

            } else if (type == ApnType.APN_AND_TYPE) {
                apn.setApn(removeSuffix(apn.getApn(), ".GREENPOWER"));
                apn.setType(removeSuffix(apn.getType(), ".GREENPOWER"));

            }

            result &= updateApn(apn);
        }

        return result;
    }
}
