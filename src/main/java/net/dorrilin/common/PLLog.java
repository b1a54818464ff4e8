/*
 * Thin wrappers over android.util.Log at debug, warn and error levels. The overloads taking an
 * Object use that object's class's simple name as the tag, or "PL" for null.
 */
package net.dorrilin.common;

import android.util.Log;

/**
 * The app's logging, to the Android log under the tag "PL", a given tag or the source's class name.
 */
public final class PLLog
{
    private static final String TAG = "PL";

    private static String tagOf(Object source)
    {
        return source == null ? TAG : source.getClass().getSimpleName();
    }

    public static void debug(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void debug(Object source, String msg)
    {
        Log.d(tagOf(source), msg);
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void error(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void error(String msg, Throwable t)
    {
        // Log.e with a Throwable appends its stack trace to the message.
        Log.e(TAG, msg, t);
    }

    public static void error(Object source, String msg, Throwable t)
    {
        Log.e(tagOf(source), msg, t);
    }

    public static void printStackTrace(Throwable t)
    {
        // Logs the whole stack trace as one error message under "PL".
        Log.e(TAG, Log.getStackTraceString(t));
    }
}
