/*
 * Routes the app's logging through Timber by category, and each method writes only when the global
 * enable flag and its own Config flag are both true. Every line is prefixed by where(), which
 * reads the current thread's stack trace to name the file and line of three calling frames. The
 * output therefore shows where the log call came from and two levels above it.
 */
package com.dalrenor.utilities;

import com.dalrenor.Config;

import timber.log.Timber;

public class Log {
    /**
     * Copied from Config.enableLogs when the class loads. Because it is public and non-final,
     * setting it at runtime turns every method on or off at once, and later changes to
     * Config.enableLogs are not seen.
     */
    public static boolean enable = Config.enableLogs;

    /**
     * Category methods check enable first and then their own Config flag. The tag argument is not
     * written; only the location and the message are.
     */
    public static void rec(String tag, String message){
        if (enable){
            if (Config.pendingReceiver) {
                Timber.i("%s %s",Log.where(),message);
            }
        }
    }

    public static void conn(String tag, String message){
        if (enable){
            if (Config.connLogEnable) {
                    Timber.d("%s %s",Log.where(),message);
            }
        }
    }

    public static void bt(String tag, String message){
        if (enable){
            if (Config.btLogEnable) {
                Timber.i("%s %s",Log.where(),message);
            }
        }
    }

    public static void fb(String tag, String message){
        if (enable){
            if (Config.fbLogEnable) {
                Timber.i("%s %s",Log.where(),message);
            }
        }
    }

    public static void not(String tag, String message){
        if (enable){
            if (Config.notifyLogEnable) {
                Timber.i("%s %s",Log.where(),message);
            }
        }
    }

    public static void i(String tag, String message){
        if (enable){
            // Unlike the others, i builds the text itself and passes it to Timber as the format
            // string, so a '%' in tag or message is read as a format specifier.
            if (Config.standardLogEnable) {
                Timber.i(Log.where()+" "+tag+" "+message);
            }
        }
    }

    public static void e(String tag, String message){
        if (enable){
            if (Config.standardLogEnable) {
                Timber.e("%s %s",Log.where(),message);
            }
        }
    }

    public static void v(String tag, String message){
        if (enable){
            if (Config.standardLogEnable) {
                Timber.v("%s %s",Log.where(),message);
            }
        }
    }

    public static void d(String tag, String message){
        if (enable){
            if (Config.standardLogEnable) {
                Timber.d("%s %s",Log.where(),message);
            }
        }
    }

    public static void w(String tag, String message){
        if (enable){
            if (Config.standardLogEnable) {
                Timber.w("%s %s",Log.where(),message);
            }
        }
    }

    /**
     * Writes to standard output rather than through Timber, so Timber trees do not receive it.
     */
    public static void print(String msg){
        if (enable){
            if (Config.standardLogEnable) {
                System.out.println(Log.where()+"/ "+msg);
            }
        }
    }

    // Builds "file-[line]file[line]file[line]" from the three frames above the log call
    public static String where() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The fixed indices assume a set number of frames for getStackTrace, where and the Log
        // method above them. A stack shorter than seven frames makes the array access throw
        // ArrayIndexOutOfBoundsException.
        final int CALLER_STACK_INDEX = 4;
        final int SECOND_CALLER_STACK_INDEX = 5;
        final int THIRD_CALLER_STACK_INDEX = 6;
        StackTraceElement e = trace[CALLER_STACK_INDEX];
        StackTraceElement n = trace[SECOND_CALLER_STACK_INDEX];
        StackTraceElement m = trace[THIRD_CALLER_STACK_INDEX];

        return e.getFileName()+"-[" + e.getLineNumber()+"]"+n.getFileName()+"["+n.getLineNumber()+"]"+m.getFileName()+"["+m.getLineNumber()+"]";
    }

}
