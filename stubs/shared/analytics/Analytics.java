// Stand-in for the analytics service the activities report to (an outside service, not rebuilt):
// it writes each event to the log.
package shared.analytics;

import android.util.Log;

public class Analytics
{
    public void trackEvent(String category, String action, String label, long value)
    {
        Log.i("Analytics", category + " / " + action + " / " + label + " = " + value);
    }
}
