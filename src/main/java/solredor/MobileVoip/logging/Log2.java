/*
 * Writes debug and info lines under the tag "MobileVoip", each prefixed by ScopeLock.indent().
 * createScopeLog and destroyScopeLog change that indent through ScopeLock.enter and exit, so they
 * should be called in pairs.
 */
package solredor.MobileVoip.logging;

import android.util.Log;

import solredor.MobileVoip.net.ScopeLock;

/**
 * Scoped trace log of the control classes. Scopes share ScopeLock's per-thread depth.
 */
public final class Log2
{
    private static final String TAG = "MobileVoip";

    private Log2()
    {
    }

    public static void createScopeLog()
    {
        ScopeLock.enter();
    }

    public static void destroyScopeLog()
    {
        ScopeLock.exit();
    }

    public static void trace(Object owner, String format, Object... args)
    {
        Log.d(TAG, ScopeLock.indent() + solredor.MobileVoip.net.Log2.tagOf(owner) + ": " + String.format(format, args));
    }

    public static void info(String format, Object... args)
    {
        // With no arguments the format is logged as it stands, so a literal % in it does not break
        // String.format.
        Log.i(TAG, ScopeLock.indent() + (args.length == 0 ? format : String.format(format, args)));
    }
}
