/*
 * Routes log calls to android.util.Log and, through o, appends timestamped records to a daily text
 * file on external storage, all gated by the compile-time flag DEBUG. With DEBUG false, i, d, e
 * and o do nothing. onError installs a process-wide crash handler that passes the full trace of
 * the exception and of each cause to o, then kills the process. write is synchronized because the
 * shared date formatters and the file rollover check must not interleave.
 */
package com.orange.weihu.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    public static final boolean DEBUG = false;

    /**
     * Combined with the external storage root and a date, this gives paths like
     * <storage>/weihu/log/yyyy-MM-dd.txt.
     */
    private static final String LOG_FILE = "/" + Constants.APP_DIR + "/log/";

    /**
     * 2 * 1024 * 1024 = 2097152 bytes; past this size, write moves on to a numbered file for the
     * same day.
     */
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * SimpleDateFormat is not thread-safe; these instances are shared by every caller of write,
     * which is synchronized.
     */
    private static SimpleDateFormat mFormatDate = new SimpleDateFormat("yyyy-MM-dd");

    private static SimpleDateFormat mFormatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (DEBUG) {
            Log.e(tag, tr.getMessage(), tr);
        }
    }

    /**
     * Replaces the default uncaught exception handler without keeping the previous one, so the
     * platform's own handler is not called after this one runs.
     */
    public static void onError() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // o writes only when DEBUG is true, so with DEBUG false the crash trace reaches
                // only printStackTrace.
                Logger.o("crash", getLog(ex));
                ex.printStackTrace();
                try {
                    // killProcess normally ends the process at once; System.exit(1) follows as a
                    // second way to stop it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void o(String tag, String msg) {
        if (DEBUG) {
            write(tag, msg);
        }
    }

    private static synchronized void write(String tag, String msg) {
        // With external storage not mounted, the record is dropped without any error.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        long time = System.currentTimeMillis();
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                LOG_FILE + mFormatDate.format(new Date(time)) + ".txt");
        // Creates the log folder if it is missing, for example on the first write or after the
        // folder was deleted.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Rollover: if the day's file exceeds 2 MB, the loop tries <date>1.txt, then <date>2.txt,
        // and so on, stopping at the first file that is missing or still at most 2 MB.
        int i = 1;
        while (file.exists() && file.length() > MAX_FILE_SIZE) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    LOG_FILE + mFormatDate.format(new Date(time)) + (i++) + ".txt");
        }
        StringBuffer sb = new StringBuffer();
        // Each record starts with CRLF, so records are separated by a line break and a new file
        // begins with an empty line.
        sb.append("\r\n");
        sb.append(mFormatDateTime.format(new Date(time))).append(" ").append(tag).append(":");
        sb.append(msg);
        OutputStream out = null;
        try {
            // Append mode keeps earlier records; getBytes uses the platform default charset.
            out = new BufferedOutputStream(new FileOutputStream(file, true));
            out.write(sb.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    // Closing the buffered stream also flushes it, which is what actually writes
                    // the bytes to disk.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the full trace of ex, then prints each cause in the chain again as its own full
     * trace, and returns all of it as one string.
     */
    private static String getLog(Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        String result = info.toString();
        printWriter.close();
        return result;
    }
}
