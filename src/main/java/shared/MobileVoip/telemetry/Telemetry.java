/*
 * Writes each event to the Android info log under the tag "Telemetry"; the static report forwards
 * to the one shared instance.
 */
package shared.MobileVoip.telemetry;

import android.util.Log;

/**
 * Records app events by category in the log.
 */
public class Telemetry
{
    public enum Category
    {
        Phone,
        Connectivity,
        VCCB
    }

    public static final Telemetry instance = new Telemetry();

    public static void report(Category category, String event)
    {
        instance.log(category, event);
    }

    public void log(Category category, String event)
    {
        // An enum prints as its name, so the line reads "Connectivity: <event>".
        Log.i("Telemetry", category + ": " + event);
    }
}
