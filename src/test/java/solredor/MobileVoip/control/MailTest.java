/*
 * Checks ConnectivityControl's mail requests from the engine: a started mail opens a chooser
 * around the mail intent and reports ConnectionMailResultOk to the "Connections" log. When no app
 * resolves the chooser, a toast tells the user and the result is still OK. The reports need the
 * engine's CLock, so a cancel made while that lock is held stops the report.
 */
package solredor.MobileVoip.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * The engine's mail requests through the app's ConnectivityControl.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest
{
    private MobileVoipApplication app;
    private ConnectivityControl control;

    @Before
    public void start()
    {
        app = Started.app();
        control = app.connectivityControl;
    }

    @Test
    public void mailOpensTheChooserAndReportsOk()
    {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registering an activity for ACTION_CHOOSER makes the chooser resolvable, so no
        // missing-client toast is shown.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), mailApp);

        assertTrue(control.IConnectionsStartMail(30, "support@example.org", "Subject", "Body"));
        Logs.await("Connections", "ConnectionMailResultOk(30)");

        // The mail intent is wrapped in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The engine may still cancel a mail that has finished.
        CLock.getInstance().myLock();
        // Cancelling an already reported mail must not throw.
        control.IConnectionsCancelMail(30);
        CLock.getInstance().myUnlock();
    }

    @Test
    public void withoutAMailAppTheUserIsToldAndTheMailStillReportsOk()
    {
        control.IConnectionsStartMail(31, "support@example.org", "Subject", "Body");
        Logs.await("Connections", "ConnectionMailResultOk(31)");
        // The toast is posted to the main looper, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No mail client is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledMailReportsNothing()
    {
        // The engine cancels under its lock, which the mail needs to report.
        CLock.getInstance().myLock();
        control.IConnectionsStartMail(32, "support@example.org", "Subject", "Body");
        control.IConnectionsCancelMail(32);
        // The 200 ms sleep gives the mail time to reach the lock while it is still held, before it
        // is released.
        Logs.sleep(200);
        CLock.getInstance().myUnlock();
        // No mail result of any kind reaches the engine.
        Logs.never("Connections", "ConnectionMail");
    }
}
