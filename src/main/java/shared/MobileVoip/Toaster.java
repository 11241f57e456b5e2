/*
 * Builds and shows each toast on the main looper's thread, so callers on network or worker threads
 * can still reach the user; show returns at once and the toast appears later.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread: each is posted to the main thread.
 */
public class Toaster
{
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Toaster(Context context)
    {
        this.context = context;
    }

    public void show(final String text, final int duration, final int gravity)
    {
        mainHandler.post(() -> {
            Toast toast = Toast.makeText(context, text, duration);
            // No offset is added to the gravity, so the toast sits exactly at the given position.
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }
}
