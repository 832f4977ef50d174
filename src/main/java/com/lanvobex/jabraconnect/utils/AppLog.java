/*
 * Writes tagged debug lines to logcat and, when enabled, to a timestamped file on external
 * storage, all through static state set by init. init stores the tag, debug flag and file flag,
 * opens the file, then logs the device's build properties and the app version as a header. msg
 * builds each line from the calling class and line number plus its arguments joined by the
 * separator, and does nothing unless debug mode is on. crash logs a throwable's details through
 * msg and can end the process.
 */
package com.lanvobex.jabraconnect.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.PrintStreamPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLog {
    public static final String CLASS_NAME = "AppLog";
    /**
     * Gates every msg call; while false, nothing is written anywhere, including init's header.
     */
    private static boolean sDebugMode = false;
    private static boolean sLogfile = false;
    private static String sAppName = "Lanvobex";
    private static String sSeperator = ", ";
    /**
     * Set only by init when toFile is true; it stays null otherwise.
     */
    private static PrintStreamPrinter sOutput;

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat
            ("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public static void init(String appName, boolean debug, boolean toFile, Context context) {
        sAppName = appName;
        sDebugMode = debug;
        sLogfile = toFile;

        if (sLogfile) {
            // The log goes in the external storage root as "<appName>-<yyyy_MM_dd_HH_mm_ss>.log",
            // so each init with file logging starts a new file.
            File root = Environment.getExternalStorageDirectory();
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String nowAsString = df.format(new Date());

            File file = new File(root.getAbsolutePath() + "/" + appName + "-" + nowAsString + ".log");

            try {
                sOutput = new PrintStreamPrinter(new PrintStream(new FileOutputStream(file)));
            } catch (FileNotFoundException ex) {
                // A file that cannot be opened aborts init with an unchecked exception, before any
                // header line is logged.
                throw new RuntimeException("File error");
            }
        }

        msg("BOARD:         " + Build.BOARD);
        msg("BOOTLOADER:    " + Build.BOOTLOADER);
        msg("BRAND:         " + Build.BRAND);
        msg("CPU_ABI:       " + Build.CPU_ABI);
        msg("CPU_ABI2:      " + Build.CPU_ABI2);
        msg("DEVICE:        " + Build.DEVICE);

        msg("DISPLAY:       " + Build.DISPLAY);
        msg("FINGERPRINT:   " + Build.FINGERPRINT);
        msg("HARDWARE:      " + Build.HARDWARE);
        msg("HOST:          " + Build.HOST);
        msg("ID:            " + Build.ID);
        msg("MANUFACTURER:  " + Build.MANUFACTURER);
        msg("MODEL:         " + Build.MODEL);
        msg("PRODUCT:       " + Build.PRODUCT);
        // getRadioVersion is tried first; where it is missing, the NoSuchMethodError falls back to
        // the Build.RADIO field, and if that is missing too a placeholder line is logged.
        try { //TODO Find an API level specific way of finding out this, without catching exceptions
            msg("RADIO:         " + Build.getRadioVersion());
        } catch(NoSuchMethodError ex) {
            try {
                msg("RADIO:         " + Build.RADIO);
            } catch(NoSuchFieldError ex2) {
                msg("RADIO:        < 2.2 (not available)");
            }

        }
        msg("TAGS:         " + Build.TAGS);
        msg("TIME:         " + Build.TIME);
        msg("TYPE:         " + Build.TYPE);
        msg("USER:         " + Build.USER);
        msg("USER:         " + Build.USER);
        msg("ANDROID:      " + Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME);
        try {
            // A failed lookup of this package's own PackageInfo logs an UNKNOWN line instead of
            // failing init.
            msg("APP:          " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            msg("App:           UNKNOWN(0)");
        }

        msg("");
        msg("");
        msg(" ============================================== ");
        msg("");
        msg("");

    }

    public static void setSeparator(String separator)
    {
        sSeperator = separator;
    }

    /**
     * In debug mode at least one argument is needed, since the first one is read before the loop;
     * null arguments print as "<NULL>".
     */
    public static void msg(Object ... messages) {

        if (sDebugMode) {
            // Frame 3 is taken as the code that called msg, past the frames of the stack lookup
            // and of msg itself.
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String lineNumber = String.format(" (%d):  ", stackTraceElement.getLineNumber());
            String className = getClassShortName(stackTraceElement.getClassName());
            String out = className + lineNumber;
            // A leading argument equal to the caller's short class name is dropped, because the
            // prefix already carries it.
            if ((messages[0] instanceof String) && ((String)messages[0]).equals(className)) {
                Object [] newmessages = new Object[messages.length - 1];
                System.arraycopy(messages, 1, newmessages, 0, messages.length- 1);
                messages = newmessages;
            }

            for (Object message : messages) {
                if (message == null) {
                    message = "<NULL>";
                }
                out += message.toString() + sSeperator;
            }

            // Removes the separator left after the last argument, e.g. "Foo (12):  a, b, " becomes
            // "Foo (12):  a, b".
            out = (String) out.subSequence(0, out.length() - sSeperator.length());
            Log.d(sAppName, out);

            if (sLogfile) {
                // sOutput is only set when init ran with toFile. File lines get a timestamp in
                // front. The formatter is shared by every logging thread, so it is used under its lock.
                synchronized (DATE_FORMAT) {
                    out = DATE_FORMAT.format(new Date()) + sSeperator + out;
                }
                sOutput.println(out);
            }
        }
    }

    /**
     * Keeps the text after the last dot, e.g. "a.b.Foo" gives "Foo".
     */
    private static String getClassShortName(String className) {
        String[] parts = className.split("\\.");
        return parts[parts.length -1];
    }

    /**
     * Each stack frame is logged on its own line; the CLASS_NAME argument matches crash's own
     * class, so msg drops it. The frame array is then passed once more as one argument. With exit
     * set, the process kills itself after the last line.
     */
    public static void crash(String module, Throwable e, boolean exit) {
        msg(module, "We are crashing now... Details below:");
        msg(module, e.getClass().toString());
        msg(module, e.getMessage());
        for (StackTraceElement element : e.getStackTrace()) {
            AppLog.msg(CLASS_NAME, element.toString());
        }
        msg(module, e.getStackTrace());
        if (exit) {
            msg(module, "Self destruction now... Have a nice day!");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
