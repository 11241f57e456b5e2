/*
 * Checks how ConnectivityControl reacts to the network, as the app's start set it up.
 * networkChangesTo fakes the active network and sends the connectivity broadcast, and the tests
 * then read the user state, the connection type, the engine calls logged under "Connections", and
 * the diagnostics logged under "StateRegister". Telephony and WiFi scan results are fed in through
 * the shadows, or through the control's private listener. Diagnostics are recorded only after
 * EnableDiagnostics is set.
 */
package solredor.MobileVoip.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

import java.lang.reflect.Field;
import java.util.Arrays;

import shared.MobileVoip.ConnectionType;

/**
 * ConnectivityControl watching the network, as the app's start set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest
{
    private MobileVoipApplication app;
    private ConnectivityControl control;
    private ConnectivityManager connectivityManager;

    @Before
    public void start()
    {
        app = Started.app();
        control = app.connectivityControl;
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test starts logged off, so the state one test sets does not carry into the next.
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOff);
    }

    private void networkChangesTo(int type)
    {
        // A negative type means no active network at all; otherwise the network is a connected one
        // of that type.
        shadowOf(connectivityManager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheNetworkMovesTheAccountToNoInternet()
    {
        // Logged on first, so that losing the network has a state to move away from.
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOn);

        networkChangesTo(-1);

        assertEquals(IUserAccount.UserState.NoInternet, app.userAccount.getUserState());
        assertEquals(ConnectionType.connectionTypeNoInternet, control.getInternetConnectionType());
        // With no network, the native cellular type reads as "0" and no data connection is
        // available.
        assertEquals("0", control.IConnectionsGetCurrentNativeCellularNetworkType());
        assertFalse(control.IConnectionsIsDataConnectionAvailable());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection lost\n"));
    }

    @Test
    public void networkBroadcastsAskTheEngineToReconnect()
    {
        // From the cellular network of the start to WiFi: a full reconnect, then fast ones on WiFi.
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOn);
        networkChangesTo(ConnectivityManager.TYPE_WIFI);
        assertTrue(Logs.has("Connections", "ReconnectRequest()"));
        assertFalse(Logs.has("Connections", "SetFastReconnect()"));
        assertEquals(ConnectionType.connectionTypeWiFi.getValue(), control.IConnectionsGetCurrentInternetConnectionType());

        // A second WiFi broadcast on WiFi asks for a fast reconnect instead of a full one.
        networkChangesTo(ConnectivityManager.TYPE_WIFI);
        assertTrue(Logs.has("Connections", "SetFastReconnect()"));

        // Any other connected network is recorded as cellular.
        networkChangesTo(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(ConnectionType.connectionTypeCellular, control.getInternetConnectionType());
        assertTrue(control.IConnectionsIsDataConnectionAvailable());
    }

    @Test
    public void telephonyCallbacksUpdateSignalStrengthAndCellularType() throws Exception
    {
        // Diagnostics must be on for the signal strength to be recorded in StateRegister.
        app.preferences.setInt("EnableDiagnostics", 1);
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Only the GSM part carries a value, -83 dBm; the other parts are left at their defaults.
        shadowOf(telephonyManager).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-83, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // The shadow does not call data-state listeners: call the registered one as the phone would.
        Field dataStateListener = ConnectivityControl.class.getDeclaredField("dataStateListener");
        dataStateListener.setAccessible(true);
        ((PhoneStateListener) dataStateListener.get(control)).onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

        // The stored strength is the ASU level; -83 dBm is level 15.
        assertEquals(15, control.IConnectionsGetSignalStrength());
        // The raw dBm value is recorded alongside the level.
        assertTrue(Logs.has("StateRegister", "Set(GSM, dBm, -83)"));
        // The cellular type is kept as the decimal string of the network type constant.
        assertEquals(Integer.toString(TelephonyManager.NETWORK_TYPE_LTE), control.getCellularNetworkType());
    }

    @Test
    public void wifiScanResultsOfTheCurrentNetworkFillTheDiagnostics()
    {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo reports this SSID wrapped in quotes, unlike the scan results below.
        WifiInfo info = new WifiInfo.Builder().setSsid("home".getBytes()).build();
        shadowOf(wifiManager).setConnectionInfo(info);
        ScanResult home = new ScanResult();
        // Named as the platform names scan results: without the quotes of WifiInfo's SSID.
        home.SSID = "home";
        // This level is the one expected in the diagnostics.
        home.level = -40;
        ScanResult other = new ScanResult();
        other.SSID = "other";
        shadowOf(wifiManager).setScanResults(Arrays.asList(home, other));
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        app.sendBroadcast(scanned);
        shadowOf(Looper.getMainLooper()).idle();
        // With diagnostics still off, the scan broadcast records nothing.
        assertFalse(Logs.has("StateRegister", "Set(WIFI"));

        app.preferences.setInt("EnableDiagnostics", 1);
        app.sendBroadcast(scanned);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Logs.has("StateRegister", "Set(WIFI, dBm level, -40)"));
        // Only the scan result for the current network is recorded; the result for "other" is not.
        assertFalse(Logs.has("StateRegister", "Set(WIFI, SSID, other)"));
    }
}
