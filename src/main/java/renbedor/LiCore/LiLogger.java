/*
 * Passes tagged messages to android.util.Log at the verbose, info, debug, warning or error level.
 * A null message is logged as the text "null", because String.valueOf turns null into that word.
 */
package renbedor.LiCore;

import android.util.Log;

/**
 * The SDK's logging over android.util.Log.
 */
public final class LiLogger
{
    public static void Log(String tag, String message)
    {
        Log.v(tag, String.valueOf(message));
    }

    public static void LogInfo(String tag, String message)
    {
        Log.i(tag, String.valueOf(message));
    }

    public static void LogDebug(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    public static void LogWarning(String tag, String message)
    {
        Log.w(tag, String.valueOf(message));
    }

    public static void LogError(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }
}
