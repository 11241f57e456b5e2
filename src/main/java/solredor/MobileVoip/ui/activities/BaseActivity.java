package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import shared.analytics.Analytics;

/**
 * Base of the app's activities: it keeps track of the activity in front, and of the one before.
 */
public class BaseActivity extends Activity
{
    /** The resumed activity, null while none is. */
    public static BaseActivity currentActivity;
    /** The activity paused last. */
    public static BaseActivity previousActivity;
    /** The activity resumed last; it stays set after it pauses. */
    public static BaseActivity lastActivity;

    private static final Analytics analytics = new Analytics();

    @Override
    protected void onResume()
    {
        super.onResume();
        currentActivity = this;
        lastActivity = this;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        previousActivity = this;
        if (currentActivity == this)
            currentActivity = null;
    }

    public Drawable loadDrawable(int id)
    {
        return getDrawable(id);
    }

    public Analytics getAnalytics()
    {
        return analytics;
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean isIntentCallable(Context context, Intent intent)
    {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
