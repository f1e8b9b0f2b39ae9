/*
 * Logs an uncaught exception and its stack trace through DebugLog, then passes it to the handler
 * that was the process default when this logger was constructed. DebugLog writes only when it is
 * enabled.
 */
package org.telbelor.greenpower;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class UncaughtExceptionLogger   implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private String tag = "GreenPowerUncaught";

    public UncaughtExceptionLogger () {

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException( Thread t, Throwable e ) {

        try {
            DebugLog.error(tag,"Exception uncaught:" + e.toString());
            // The trace is rendered into one string so it goes out as a single message; DebugLog
            // repeats its line headers on each line.
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            DebugLog.error(tag,stacktrace);
        } catch (Exception ex) {
            DebugLog.errorWithException(tag,"Exception: "+ex.getMessage(),ex);
        }

        // Runs after the try block even when logging failed, so the earlier handler still receives
        // the crash.
        defaultHandler.uncaughtException( t, e );
        
    }

}
