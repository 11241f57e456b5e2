/*
 * Robolectric tests that drive the application's own ConnectivityControl after a MainActivity has
 * been set up, with Robolectric's shadow connectivity, Wi-Fi and telephony services supplying the
 * device's network state. Each test sets the active network on the shadow ConnectivityManager
 * before it calls startMonitoring. Results are checked in two ways: directly, through the shadow
 * WifiManager's lock count and Wi-Fi enabled flag, or through the line that Connections writes to
 * the log under the Connections tag, which the test waits for or rules out. The last test reads
 * the network details after the activity is paused, and again after BaseActivity.previousActivity
 * is cleared.
 */
package solredor.MobileVoip.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.NonWidgets.NetworkUtils;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The WiFi lock, fast reconnect and the network information the engine reads through the app's
 * ConnectivityControl and NetworkUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest
{
    /**
     * A fresh set is made before each test; main is the started activity, and the WifiManager
     * comes from it.
     */
    private ActivityController<MainActivity> main;
    private MobileVoipApplication app;
    private ConnectivityControl control;
    private WifiManager wifiManager;

    @Before
    public void start()
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        // The control under test is the one the application holds, so it shares the running app's
        // state.
        control = app.connectivityControl;
        wifiManager = (WifiManager) main.get().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The active network is set on the shadow before startMonitoring is called, so monitoring
     * begins on it; null means there is no active network.
     */
    private void monitoringStartsOn(NetworkInfo network)
    {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        control.startMonitoring();
    }

    @Test
    public void theWifiLockIsTakenOnWifiElseWifiIsOffUntilReleased()
    {
        // On a Wi-Fi network, acquiring takes exactly one WifiManager lock, and releasing brings
        // the count back to zero.
        monitoringStartsOn(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        control.acquireWifiLock();
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
        control.releaseWifiLock();
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());

        // On a mobile network, acquiring is expected to switch Wi-Fi off and releasing to switch
        // it back on; Wi-Fi is enabled first so both changes show.
        monitoringStartsOn(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        wifiManager.setWifiEnabled(true);
        control.acquireWifiLock();
        assertFalse(wifiManager.isWifiEnabled());
        control.releaseWifiLock();
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void fastReconnectNeedsADataConnection()
    {
        // With no active network, the request must not reach Connections.SetFastReconnect, which
        // logs SetFastReconnect() under the Connections tag.
        monitoringStartsOn(null);
        control.requestFastReconnect();
        Logs.never("Connections", "SetFastReconnect()");

        // Once a mobile data connection is active, the same request is expected to produce that
        // log line.
        monitoringStartsOn(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        control.requestFastReconnect();
        Logs.await("Connections", "SetFastReconnect()");
    }

    @Test
    public void networkInfoComesThroughTheCurrentOrPreviousActivity()
    {
        TelephonyManager telephonyManager = (TelephonyManager) main.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setNetworkCountryIso("nl");
        shadowOf(telephonyManager).setNetworkOperator("20408");
        shadowOf(telephonyManager).setSimCountryIso("be");
        shadowOf(telephonyManager).setSimOperator("20601");
        shadowOf(telephonyManager).setIsNetworkRoaming(true);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("home".getBytes()).setBssid("02:00:00:00:00:01").build());

        // All the values set above are still expected after the activity has been paused.
        main.pause();
        assertEquals("nl", control.IConnectionsGetCurrentNetworkCountryIso());
        assertEquals("20408", control.IConnectionsGetCurrentNetworkCountryOperator());
        assertEquals("be", control.IConnectionsGetCurrentSimCountryIso());
        assertEquals("20601", control.IConnectionsGetCurrentSimCountryOperator());
        assertTrue(control.IConnectionsIsRoaming());
        assertEquals("home", control.IConnectionsGetCurrentWifiSsid());
        assertEquals("02:00:00:00:00:01", control.IConnectionsGetCurrentWifiBssid());
        assertTrue(NetworkUtils.isNetworkConnected(app));

        // With Wi-Fi disabled, SSID and BSSID come back as empty strings even though the shadow
        // still holds the connection info.
        wifiManager.setWifiEnabled(false);
        assertEquals("", control.IConnectionsGetCurrentWifiSsid());
        assertEquals("", control.IConnectionsGetCurrentWifiBssid());

        // With no previous activity and main paused, an empty country ISO and no roaming are
        // expected.
        BaseActivity.previousActivity = null;
        assertEquals("", control.IConnectionsGetCurrentNetworkCountryIso());
        assertFalse(control.IConnectionsIsRoaming());
    }
}
