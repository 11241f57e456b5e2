/*
 * Static shortcuts to android.util.Log: Log adds the throwable's stack trace to error and
 * exception lines, and exception uses the fixed message "Exception".
 */
package solredor.MobileVoip.logging;

import android.util.Log;

public final class AppLog
{
    private AppLog()
    {
    }

    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable t)
    {
        Log.e(tag, message, t);
    }

    public static void exception(String tag, Throwable t)
    {
        Log.e(tag, "Exception", t);
    }
}
