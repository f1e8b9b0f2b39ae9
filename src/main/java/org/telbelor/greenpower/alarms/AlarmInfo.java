/*
 * Record of one scheduled alarm, kept by AlarmScheduler in its map keyed by alarm type. The
 * pending intent is what gets passed to AlarmManager.cancel, and the action lets isPending confirm
 * a match. The set and expire times, in milliseconds, appear only in the debug text.
 */
package org.telbelor.greenpower.alarms;

import android.app.PendingIntent;

import org.telbelor.greenpower.debug.DiagnosticsReport;

public final class AlarmInfo {

    private PendingIntent pendingIntent;
    private String action;
    private long setTime;
    private long expireTime;
    private AlarmScheduler.AlarmType type;

    /**
     * st is when the alarm was scheduled and et is when it fires.
     */
    public AlarmInfo(PendingIntent pi, String act, AlarmScheduler.AlarmType t, long st, long et) {
        pendingIntent = pi;
        action =act;
        type = t;
        setTime = st;
        expireTime = et;
    }

    public final PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public final String getAction() {
        return action;
    }

    @Override
    public final String toString() {
        return "action=" + action + ", type=" + type
                + ", set=" + DiagnosticsReport.formatTimestamp(setTime)
                + ", expire=" + DiagnosticsReport.formatTimestamp(expireTime);
    }

}
