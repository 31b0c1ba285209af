/*
 * Logging facade that forwards to android.util.Log under one tag and, when a Logs folder already
 * exists on external storage, also writes messages at or above a configured level to debug.log
 * there. Prepare must run after ResourcesTool.Init and the application context are set; until it
 * succeeds every method returns at once. File lines are buffered in memory and flushed on any
 * error or once the buffer passes 512 characters, rotating the file through FileTools when it has
 * grown past 64 KiB.
 */
package lanmeLio.namespace.common.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import daltatra.lanmeLio.namespace.WSApplication;

public class Log {
    private static boolean Enabled;
    private static String LOG_LOCATION = "";
    /**
     * A level goes to file only when this is below its rank (ERROR 4, WARN 3, INFO 2, DEBUG 1);
     * with the default 3 only errors reach the file, and 0 writes everything.
     */
    private static int LogFileLevel = 3;
    /**
     * Lines waiting for the next flush.
     */
    private static String tmpData = "";

    public static void Prepare() {
        try {
            Enabled = false;
            File externalDirectory = Environment.getExternalStorageDirectory();
            File logDirectory = new File(externalDirectory, WSApplication.AppContext.getString(ResourcesTool.Instance.photo_folder) + "/Logs");
            LOG_LOCATION = logDirectory.getAbsolutePath();
            // The Logs folder is never created here, so console and file logging both stay off
            // unless it already exists.
            if (new File(LOG_LOCATION).exists()) {
                // The cfg file holds only the level number; whitespace is stripped, a missing or
                // empty file keeps the current level, and non-numeric text throws into the catch,
                // leaving logging off.
                final String ReadTemp = FileTools.readTextFile(LOG_LOCATION + "/LogFileLevel.cfg").trim().replace("\n", "").replace("\r", "").replace("\t", "");
                if (!ReadTemp.equals(""))
                    LogFileLevel = Integer.parseInt(ReadTemp);

                Enabled = true;
            }
        } catch (Exception e) {
            Enabled = false;
            LOG_LOCATION = "";
            android.util.Log.e("daltatra.lanmeLio", e.toString());
        }
    }

    public static void e(String msg, OutOfMemoryError oom) {
        if (!Enabled) return;
        e(msg + "\n OutOfMemoryError: " + oom.getMessage());
    }

    public static void e(String msg, Exception ex) {
        if (!Enabled) return;
        e(msg + "\n" + ex.getMessage() + "\n" + StackTraceToString(ex));
    }

    public static void e(String msg) {
        if (!Enabled) return;
        android.util.Log.e("daltatra.lanmeLio", msg);
        if (LogFileLevel < 4)
            LogToFile("ERROR", msg);
    }

    public static void w(String msg) {
        if (!Enabled) return;
        android.util.Log.w("daltatra.lanmeLio", msg);
        if (LogFileLevel < 3)
            LogToFile("WARN", msg);
    }

    public static void i(String msg) {
        if (!Enabled) return;
        android.util.Log.i("daltatra.lanmeLio", msg);
        if (LogFileLevel < 2)
            LogToFile("INFO", msg);
    }

    public static void d(String msg) {
        if (!Enabled) return;
        android.util.Log.d("daltatra.lanmeLio", msg);
        if (LogFileLevel < 1)
            LogToFile("DEBUG", msg);
    }

    private static String StackTraceToString(Exception e) {
        String result = e.toString() + "\n";
        StackTraceElement[] stackArray = e.getStackTrace();
        for (StackTraceElement element : stackArray)
            result += element.toString() + "\n";

        return result;
    }

    private static void LogToFile(String Level, String msg) {
        try {
            SimpleDateFormat timeFMT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
            tmpData += timeFMT.format(Calendar.getInstance().getTime()) + " - " + Level + ": " + msg + "\r\n"; //for windows EOL
            // Each flush reads the whole existing file, appends the buffer and rewrites it.
            if (tmpData.length() > 0x200 || Level.equals("ERROR")) {
                final String LOG_FILE = LOG_LOCATION + "/debug.log";

                SimpleDateFormat fechaJuliana = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault());
                // Renames debug.log aside under a timestamped name once it is over 64 KiB, so the
                // read below finds no file and starts it fresh.
                FileTools.MoveToOlderFile(LOG_FILE, LOG_LOCATION + "/debug" + fechaJuliana.format(Calendar.getInstance().getTime()) + ".log");

                String tmp = FileTools.readTextFile(LOG_FILE) + tmpData;

                // Cleared before the write, so a failed write drops the buffered lines.
                tmpData = "";

                FileTools.writeTextFile(tmp, LOG_FILE);
            }
        } catch (OutOfMemoryError oom) {
            android.util.Log.e("daltatra.lanmeLio", oom.toString());
        } catch (Exception ex) {
            android.util.Log.e("daltatra.lanmeLio", ex.toString());
        }
    }

}
