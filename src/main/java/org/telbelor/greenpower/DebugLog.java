package org.telbelor.greenpower;

import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.telbelor.greenpower.configuration.AppLicenseManager;

/**
 * Writes log messages to logcat and appends them to a log file when enabled.
 */
public final class DebugLog {

    /**
     * Logging is off until setEnabled(true); while off, the public methods write nothing to the
     * file or to logcat.
     */
    private static boolean enabled = false;
    private static String logTag = "Log";

    /**
     * Shifts letters by 13 within their case and leaves other characters as they are. Applying it
     * twice returns the input, for example "Hello" to "Uryyb" and back.
     */
    public static String rot13(String input) {
        String toReturn = "";
        int i = 0;
        while(i < input.length()) {
            int c = input.charAt(i);
            if(c>='a'&&c<='m')
                c+=13;
            else if(c>='n' && c<='z')
                c-=13;
            else if(c>='A'&&c<='M')
                c+=13;
            else if(c>='A'&&c<='Z')
                c-=13;
            toReturn += (char)c;
            i++;
        }
        return toReturn;
    }

    /**
     * Synchronized so lines from concurrent callers do not interleave in the shared file. Any
     * failure becomes a logcat warning and is never thrown.
     */
    private synchronized static void writeLog(int level, String tag, String message, Exception ex) {
        // Stays -1 in the header if the thread id cannot be read.
        long threadId = -1;
        try {
            threadId = Thread.currentThread().getId();
        } catch (Exception e) {
        }

        FileWriter writer = null;
        try {
            File logFile = getLogFile();

            // true opens the file in append mode, so earlier entries are kept.
            writer = new FileWriter(logFile,true);

            Time now = new Time();
            now.setToNow();
            String headers = now.format3339(false) + ";" + level + ";" + threadId + ";" + tag + ";";
            // Every line of a multi-line message gets the same header, for example "a\nb" becomes
            // two lines, each starting with time;level;thread;tag;.
            writer.write(headers + message.replaceAll("\n","\n" + headers)+"\n");
            writer.flush();
            if (ex != null) {

                ex.printStackTrace(new PrintWriter(writer));
            }
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.w(tag,"Exception: "+e.getMessage());
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception closeException) {
                }
            }
        }
    }

    /**
     * Sends a verbose message to the log.
     *
     * @param tag TAG
     * @param msg Message
     */
    public static void verbose(final String tag, final String msg)
    {
        if (enabled)
        {
            writeLog(Log.VERBOSE,tag,msg,null);
            Log.v(tag, msg);
        }
    }

    /**
     * Sends a debug message to the log.
     *
     * @param tag TAG
     * @param msg Message
     */
    public static void debug(final String tag, final String msg)
    {
        if (enabled)
        {
            writeLog(Log.DEBUG,tag,msg,null);
            Log.d(tag, msg);
        }
    }

    /**
     * Sends a debug message and exception to the log.
     *
     * @param tag TAG
     * @param msg Message
     * @param t Exception
     */
    public static void debug(final String tag, final String msg, final Exception t)
    {
        if (enabled)
        {
            writeLog(Log.DEBUG,tag,msg,t);
            Log.d(tag, msg, t);
        }
    }

    /**
     * Sends a info message to the log.
     *
     * @param tag TAG
     * @param msg Message
     */
    public static void info(final String tag, final String msg)
    {
        if (enabled)
        {
            writeLog(Log.INFO,tag,msg,null);
            Log.i(tag, msg);
        }
    }

    /**
     * Sends a warning message to the log.
     *
     * @param tag TAG
     * @param msg Message
     */
    public static void warn(final String tag, final String msg)
    {
        if (enabled)
        {
            writeLog(Log.WARN,tag,msg,null);
            Log.w(tag, msg);
        }
    }

    /**
     * Sends a warning message and exception to the log.
     *
     * @param tag TAG
     * @param msg Message
     * @param t Exception
     */
    public static void warnWithException(final String tag, final String msg, final Exception t)
    {
        if (enabled)
        {
            writeLog(Log.WARN,tag,msg,t);
            Log.w(tag, msg, t);
        }
    }

    /**
     * Sends an error message to the log.
     *
     * @param tag TAG
     * @param msg Message
     */
    public static void error(final String tag, final String msg)
    {
        if (enabled)
        {
            writeLog(Log.ERROR,tag,msg,null);
            Log.e(tag, msg);
        }
    }

    /**
     * Sends an error message and exception to the log.
     *
     * @param tag TAG
     * @param msg Message
     * @param t Exception
     */
    public static void errorWithException(final String tag, final String msg, final Exception t)
    {
        if (enabled)
        {
            writeLog(Log.ERROR,tag,msg,t);
            Log.e(tag, msg, t);
        }
    }

    /**
     * Sets whether or not log messages should be written.
     *
     * @param enabled should log messages be written
     */
    public static void setEnabled(final boolean enabled)
    {
        DebugLog.enabled = enabled;
    }


    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Creates the directory and the file as needed. A failure to create the file is only logged,
     * and the file is still returned.
     */
    private static File getLogFile() {

        File directory = new File(AppLicenseManager.logsDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File logFile = new File(AppLicenseManager.logsDirectory + File.separator + "greenpowerlog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                Log.v(logTag,"new log file");
            } catch (IOException e) {
                Log.w(logTag,"Exception: "+e.getMessage());
            }
        }

        return logFile;
    }
}
