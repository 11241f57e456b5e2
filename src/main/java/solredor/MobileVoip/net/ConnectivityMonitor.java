/*
 * One shared monitor that checks whether the device is online by passing the application instance
 * to NetworkUtils. It can be used only after MobileApplication.onCreate has set instance.
 */
package solredor.MobileVoip.net;

import solredor.MobileVoip.NonWidgets.NetworkUtils;

import shared.MobileVoip.MobileApplication;

public class ConnectivityMonitor
{
    private static final ConnectivityMonitor instance = new ConnectivityMonitor();

    public static ConnectivityMonitor getInstance()
    {
        return instance;
    }

    /**
     * True while the device has an active network.
     */
    public boolean isConnected()
    {
        return NetworkUtils.isNetworkConnected(MobileApplication.instance);
    }
}
