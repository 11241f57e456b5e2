package solredor.MobileVoip;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The app as a phone starts it: the application, then MainActivity in front.
 */
public final class Started
{
    private Started()
    {
    }

    public static MobileVoipApplication app()
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        return (MobileVoipApplication) RuntimeEnvironment.getApplication();
    }
}
