package solredor.MobileVoip.services;

import android.util.Log;

/**
 * Log of the service layer: audio and network failures worth keeping.
 */
public final class ServiceLog
{
    private static final String TAG = "ServiceLog";

    private ServiceLog()
    {
    }

    public static void log(String message)
    {
        Log.i(TAG, message);
    }

    public static void d(String message)
    {
        Log.d(TAG, message);
    }

    public static void record(String message)
    {
        Log.w(TAG, message);
    }
}
