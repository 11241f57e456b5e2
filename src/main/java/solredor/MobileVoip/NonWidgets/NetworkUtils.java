/*
 * Static helpers that read connectivity, telephony and Wi-Fi state. The connectivity check uses a
 * caller-given Context. The other helpers borrow the activity currently tracked by BaseActivity,
 * falling back to the previous one. When neither is set, these helpers return an empty string or
 * false instead of querying any system service.
 */
package solredor.MobileVoip.NonWidgets;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import solredor.MobileVoip.ui.activities.BaseActivity;

public final class NetworkUtils {
    // some helper functions to check the status of the device mobile/wifi network
    // requires android.permission.ACCESS_NETWORK_STATE
    @SuppressWarnings("UnusedDeclaration")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever the system reports an active default network. getActiveNetworkInfo returns
        // null when there is none.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /* Note about "dynamic" methods --> if not called from normal activity under GUI it may not work !!!!! */

    private static Activity getCurrentActivity() {
        // Prefers the current activity, falls back to the previous one, and yields null when both
        // are unset.
        Activity retActiv = null;
        if (BaseActivity.currentActivity != null)
            retActiv = BaseActivity.currentActivity;
        else if (BaseActivity.previousActivity != null)
            retActiv = BaseActivity.previousActivity;

        return retActiv;
    }
    public static String getNetworkCountry() {
        String retCountry = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Two-letter ISO country code of the network the device is registered on.
            retCountry = telephonyManager.getNetworkCountryIso();
        }
        return retCountry;
    }
    public static String getNetworkOperator2() {
        String retNetworkOperator = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Numeric operator code of the registered network, formed as MCC followed by MNC.
            retNetworkOperator = telephonyManager.getNetworkOperator();
        }
        return retNetworkOperator;
    }
    public static String getSimCountry() {
        String retCountry = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Country code from the SIM, which can differ from the network country while roaming.
            retCountry = telephonyManager.getSimCountryIso();
        }
        return retCountry;
    }
    public static String getSimOperator2() {
        String retSimOperator = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // SIM operator code in the same MCC plus MNC form.
            retSimOperator = telephonyManager.getSimOperator();
        }
        return retSimOperator;
    }

    public static boolean isNetworkRoaming2() {
        boolean retIsRoaming = false;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            retIsRoaming = telephonyManager.isNetworkRoaming();
        }
        return retIsRoaming;
    }

    public static String getWifiSsid() {
        String retSsid = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            WifiManager wifiMgr = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi switched off, the empty default is returned without asking for connection
            // info.
            if (wifiMgr.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // Android returns a UTF-8 SSID wrapped in double quotes, so a network named Home
                // comes back as "Home". Every quote character is then stripped, leaving Home.
                retSsid = wifiInfo.getSSID();
                if (retSsid != null)
                    retSsid = retSsid.replace("\"", "");
            }
        }
        return retSsid;
    }

    public static String getWifiBssid() {
        String retBssid = "";
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null)
        {
            WifiManager wifiMgr = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // Returned as given by WifiInfo, with no quote stripping.
                retBssid = wifiInfo.getBSSID();
            }
        }
        return retBssid;
    }
}
