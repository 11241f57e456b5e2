/*
 * Connects the shared Connections engine to Android networking. It tracks the device's internet
 * connection type, native cellular network type and raw GSM signal strength, and it carries out
 * the socket, DNS, web, mail and WiFi requests that Connections makes through the
 * ConnectionsCallback methods. Call setDependencies and then startMonitoring before anything else.
 * startMonitoring seeds the stored types from ConnectivityManager and registers receivers and
 * phone-state listeners that keep those types current and turn network changes into reconnect
 * requests. Each outgoing connection is recorded in activeConnections under its system reference,
 * so sends, cancels and shutdown reach the right TCP, UDP or SSL client. The client callbacks
 * remove entries and pass results back to Connections.
 */
package solredor.MobileVoip.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Overview.StateRegister;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.NetworkUtils;
import solredor.MobileVoip.NonWidgets.web.WebCallback;
import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.logging.AppLog;
import solredor.MobileVoip.logging.Log2;
import solredor.MobileVoip.logic.UiNotifier;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.StuntCalls.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.StatusMessage;
import shared.MobileVoip.telemetry.Telemetry.Category;
import shared.MobileVoip.telemetry.Telemetry;
import shared.network.DnsResolver;
import shared.network.SslClient;
import shared.network.TcpClient;
import shared.network.UdpClient;

/**
 * Connections calls in through the IConnections* methods. The TCP, UDP, SSL and DNS clients report
 * back through the on* methods, because this instance is passed to them as the listener.
 */
public class ConnectivityControl implements ConnectionsCallback
{
    /**
     * Used to get system services, register receivers, read string resources and start the mail
     * chooser. The inner listeners and MailSender read it as well.
     */
    private Context context;
    private ReconnectController reconnectController;
    private UiNotifier uiNotifier;

    private ConnectivityReceiver connectionReceiver;
    /**
     * When true, new TCP and SSL connections go to a fixed host on port 1 instead of the requested
     * target. setUseTestHost toggles it. UDP connections are never redirected.
     */
    private boolean csniffWorkaround;
    /**
     * Only TCP and SSL starts write this, UDP starts do not. So setUseTestHost can only close the
     * most recently started TCP or SSL connection.
     */
    private int lastReference;// Only necessary if csniff workaround enabled.

    /**
     * Stays Unknown until startMonitoring runs. The connection-type setters and
     * ConnectivityReceiver write it. IConnectionsIsDataConnectionAvailable, acquireWifiLock and
     * the WiFi reconnect decision read it.
     */
    private ConnectionType internetConnectionType = ConnectionType.connectionTypeUnknown;
    /**
     * The receiver and listener instances are kept so that stopMonitoring can unregister exactly
     * the objects that startMonitoring registered.
     */
    private ScanResultReceiver wifiScanReceiver = null;
    private SignalStrengthListener signalStrengthListener = null;
    private DataStateListener dataStateListener = null;

    /**
     * Maps each system reference from Connections to the client that owns it. Entries are put
     * before the client's connect call, so an error or close reported for that reference can
     * remove them. Starting a second connection under the same reference overwrites the recorded
     * protocol.
     */
    private HashMap<Integer, ConnectionProtocol> activeConnections;
    /**
     * While true, incoming UDP data is dropped in onUdpData instead of being forwarded to
     * Connections. TCP and SSL data are not affected.
     */
    private boolean udpDataSuppressed = false;

    /**
     * Registers nothing with Android. setDependencies must supply the reconnect controller and UI
     * notifier before startMonitoring lets broadcasts reach ConnectivityReceiver.
     */
    public ConnectivityControl(Context context)
    {
        activeConnections = new HashMap<Integer, ConnectionProtocol>();

        csniffWorkaround = false;
        this.context = context;
    }

    /**
     * ConnectivityReceiver needs both objects for its reconnect decisions, and MailSender needs
     * uiNotifier for its toasts. Without them those paths hit null references.
     */
    public void setDependencies(ReconnectController reconnectController, UiNotifier uiNotifier)
    {
        this.reconnectController = reconnectController;
        this.uiNotifier = uiNotifier;
    }

    /**
     * First records the current network state, so the getters hold real values before any
     * broadcast arrives. Then it registers four sources of updates: the connectivity and WiFi-scan
     * receivers and the data-state and signal-strength listeners. The setters it calls take CLock
     * again while this method still holds it.
     */
    public void startMonitoring()
    {
        boolean isActiveConnection;

        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            // A null active network means no network at all. It is stored the same way as a
            // network that exists but is not connected.
            if (activeNetwork != null)
            {
                isActiveConnection = activeNetwork.isConnected();
                if (isActiveConnection)
                {
                    // For example, a connected TYPE_WIFI network stores WiFi. The cellular type is
                    // still read from telephony, so it can hold a mobile type while WiFi carries
                    // the traffic.
                    setInternetConnectionType(mapConnectionType(activeNetwork.getType()));
                    setCellularNetworkType(getNativeNetworkType());
                }
                else
                {
                    setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                    // The unknown telephony constant is stored as its decimal string, the same
                    // format getNativeNetworkType produces.
                    setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
                }
            }
            else
            {
                isActiveConnection = false;
                setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
            }

            // register for connection state changes.
            connectionReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectionReceiver, intentFilter);

            // register for WiFi scan results, which fill the diagnostics.
            wifiScanReceiver = new ScanResultReceiver();
            // This must be set before registering, because onReceive reaches the context through
            // controller and would fail on null.
            wifiScanReceiver.controller = this;
            context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            dataStateListener = new DataStateListener();
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Data-connection state changes arrive in
            // DataStateListener.onDataConnectionStateChanged, which keeps cellularNetworkType
            // current.
            telMgr.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            signalStrengthListener = new SignalStrengthListener();
            // A separate listener instance per event kind lets stopMonitoring clear each one with
            // LISTEN_NONE.
            telMgr.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Assumes startMonitoring ran, since connectionReceiver is unregistered without a check. The
     * receivers and listeners are removed before the lock is taken. Then every recorded connection
     * is closed through its protocol's client.
     */
    public void stopMonitoring()
    {
        // unregister for connection state changes.
        context.unregisterReceiver(connectionReceiver);

        // The scan receiver is only unregistered when startMonitoring created it.
        if (wifiScanReceiver != null)
        {
            context.unregisterReceiver(wifiScanReceiver);
        }

        // unregister the data-state and signal-strength listeners.
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops every event for that listener object.
        telMgr.listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
        telMgr.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);

        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            // Close all active connections
            for (int iSystemReference : activeConnections.keySet())
            {
                ConnectionProtocol eProtocol = activeConnections.get(iSystemReference);
                // The recorded protocol picks the client. A reference is only ever closed by the
                // client that connected it.
                switch (eProtocol)
                {
                    case eTcp:
                        TcpClient.getInstance().close(iSystemReference);
                        break;
                    case eUdp:
                        UdpClient.getInstance().close(iSystemReference);
                        break;
                    case eSsl:
                        SslClient.getInstance().close(iSystemReference);
                        break;
                }
            }

            // The map is cleared once after the loop instead of removing entries while iterating
            // over its key set.
            activeConnections.clear();
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns TelephonyManager.getNetworkType() as a decimal string, the format every
     * cellularNetworkType value uses.
     */
    private String getNativeNetworkType()
    {
        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String sNativeCellularNetworkType = Integer.toString(telMgr.getNetworkType());

            Log2.trace(this, "Native Network Type: %s", sNativeCellularNetworkType);

            return sNativeCellularNetworkType;
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    // Current network diffrentiation:
    private void setInternetConnectionType(ConnectionType v)
    {
        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            Telemetry.report(Category.Connectivity, v.toString());

            internetConnectionType = v;
            Log2.trace(this, "m_eInternetConnectionType: %d", internetConnectionType.getValue());
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Reads the field without taking CLock.
     */
    @Override
    public ConnectionType getInternetConnectionType()
    {
        return internetConnectionType;
    }

    /**
     * Turns a ConnectivityManager TYPE_* constant into the app's ConnectionType. For example,
     * TYPE_MOBILE_HIPRI gives Cellular, TYPE_ETHERNET gives Ethernet and TYPE_BLUETOOTH gives
     * NoInternet.
     */
    public ConnectionType mapConnectionType(int iConnectionManagerConnectionTypeConstant)
    {
        ConnectionType eConnectionType = ConnectionType.connectionTypeUnknown;

        CLock.getInstance().myLock();
        Log2.createScopeLog();
        try
        {
            switch (iConnectionManagerConnectionTypeConstant)
            {
                // Mobile:
                case ConnectivityManager.TYPE_MOBILE:
                // Every mobile variant, including MMS, SUPL, DUN and HIPRI, counts as cellular.
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    eConnectionType = ConnectionType.connectionTypeCellular;
                    break;

                // Wifi:
                case ConnectivityManager.TYPE_WIFI:
                    eConnectionType = ConnectionType.connectionTypeWiFi;
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    eConnectionType = ConnectionType.connectionTypeEthernet;
                    break;

                // Other:
                case ConnectivityManager.TYPE_WIMAX:
                // These types are classed as NoInternet, so IConnectionsIsDataConnectionAvailable
                // returns false for them.
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_DUMMY:
                    eConnectionType = ConnectionType.connectionTypeNoInternet;
                    break;

                // Any constant not listed, for example TYPE_VPN, gives Unknown, which also counts
                // as no data connection.
                default:
                    eConnectionType = ConnectionType.connectionTypeUnknown;
                    break;
            }
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }

        return eConnectionType;
    }

    /**
     * Holds a TelephonyManager NETWORK_TYPE_* value as a decimal string. It is null until the
     * first setCellularNetworkType call.
     */
    String cellularNetworkType;

    /**
     * Like the connection-type setter, it reports to telemetry on every call, including repeats.
     */
    private void setCellularNetworkType(String v)
    {
        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            Telemetry.report(Category.Connectivity, v);

            cellularNetworkType = v;
            Log2.trace(this, "m_sNativeCellularNetworkType: %s", cellularNetworkType);
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public String getCellularNetworkType()
    {
        return cellularNetworkType;
    }

    /**
     * Holds the raw value from getGsmSignalStrength: 0 to 31, or 99 when unknown. It is not the
     * dBm figure. It stays 0 until the first signal callback.
     */
    int signalStrength;

    private void setSignalStrength(int v)
    {
        CLock.getInstance().myLock();
        Log2.createScopeLog();

        try
        {
            Telemetry.report(Category.Connectivity, String.format("%d", v));

            signalStrength = v;
            Log2.trace(this, "m_iNativeSignalStrength: %d", signalStrength);
        }
        finally
        {
            Log2.destroyScopeLog();
            CLock.getInstance().myUnlock();
        }
    }

    public int getSignalStrength()
    {
        return signalStrength;
    }

    /**
     * Records which client owns a reference, so close and send calls reach the right singleton.
     */
    enum ConnectionProtocol
    {
        eTcp,
        eUdp,
        eSsl
    }

    /**
     * Closes and forgets a connection. For a reference not in the map, nothing is closed and the
     * telemetry text shows the protocol as null.
     */
    @Override
    public void IConnectionsCancelConnection(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);

            ConnectionProtocol eProtocol = activeConnections.get(iSystemReference);

            Telemetry.report(Category.VCCB,
                    "IConnectionsCancelConnection > " + eProtocol + ", ref:" + iSystemReference);

            if (eProtocol != null)
            {
                switch (eProtocol)
                {
                    case eTcp:
                        TcpClient.getInstance().close(iSystemReference);
                        break;
                    case eUdp:
                        UdpClient.getInstance().close(iSystemReference);
                        break;
                    case eSsl:
                        SslClient.getInstance().close(iSystemReference);
                        break;
                }

                // Removed after the close call. If the client's close callback also removes the
                // reference, the second removal finds nothing and has no effect.
                activeConnections.remove(iSystemReference);
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Starts an asynchronous lookup whose result arrives in onDnsSuccess or onDnsError. It returns
     * true whenever query returns without throwing. DNS references are never put in
     * activeConnections.
     */
    @Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s",
                    iSystemReference, sTargetName);

            Telemetry.report(Category.VCCB,
                    "IConnectionsDnsQuery > ref:" + iSystemReference);

            DnsResolver.getInstance().query(iSystemReference, sTargetName, this);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
        return true;
    }

    /**
     * Passes the cancel straight to DnsResolver. No map entry exists to remove.
     */
    @Override
    public void IConnectionsCancelDnsQuery(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.VCCB,
                    "IConnectionsCancelDnsQuery > ref:" + iSystemReference);

            DnsResolver.getInstance().cancel(iSystemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Passes the resolver's error text unchanged to Connections under the same reference.
     */
    @Override
    public void onDnsError(int iSystemReference, String sHostName, String sError)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);

            Telemetry.report(Category.Connectivity, "IDnsError ->  ref:" + iSystemReference + ", sError: " + sError);

            Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Passes the resolved address string to Connections together with the original host name.
     */
    @Override
    public void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);

            Telemetry.report(Category.Connectivity, "IDnsSucces ( ref:" + iSystemReference + ")");

            Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Data for a reference not in the map, for example after a close or error removed it, is
     * dropped without any notice.
     */
    @Override
    public void IConnectionsSendData(int iSystemReference, byte[] abtData, int iDataLength)
    {
        ConnectionProtocol eProtocol = activeConnections.get(iSystemReference);
        if (eProtocol != null)
        {
            switch (eProtocol)
            {
                case eTcp:
                    TcpClient.getInstance().send(iSystemReference, abtData);
                    break;
                case eUdp:
                    UdpClient.getInstance().send(iSystemReference, abtData);
                    break;
                case eSsl:
                    SslClient.getInstance().send(iSystemReference, abtData);
                    break;
            }
        }
    }

    /**
     * Records the reference as SSL before connecting, then returns true whether or not the connect
     * later succeeds. The outcome arrives through onSslConnected or onSslError.
     */
    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
    {
        Log2.createScopeLog();
        try
        {
            lastReference = iSystemReference;
            Log2.trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s",
                    iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

            Telemetry.report(Category.VCCB,
                    String.format("IConnectionsStartSslConnection ref: %d", iSystemReference));

            activeConnections.put(iSystemReference, ConnectionProtocol.eSsl);

            if (csniffWorkaround)
            {
                // In the test-host path, only the target and port are replaced. The SSL service
                // name is still passed as given.
                SslClient.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
            }
            else
            {
                SslClient.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }

        return true;
    }

    /**
     * Enabling first disconnects the TCP or SSL connection named by lastReference and drops its
     * entry. A UDP entry under that reference is left alone because the switch has no UDP case.
     * Disabling only clears the flag, and connections already open keep their host.
     */
    public void setUseTestHost(boolean v)
    {
        if (v)
        {
            ConnectionProtocol eProtocol = activeConnections.get(lastReference);

            // Close the last started TCP or SSL connection.
            if (eProtocol != null)
            {
                switch (eProtocol)
                {
                    case eTcp:
                        TcpClient.getInstance().disconnect(lastReference);
                        activeConnections.remove(lastReference);
                        break;
                    case eSsl:
                        SslClient.getInstance().disconnect(lastReference);
                        activeConnections.remove(lastReference);
                        break;
                }
            }
        }

        // The flag is set after the disconnect, so only connections started from now on are
        // redirected.
        csniffWorkaround = v;

    }

    /**
     * Behaves like the SSL start. Example: with the workaround on, a request for any address and
     * port connects to the fixed host on port 1.
     */
    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                    iSystemReference, sTargetAddress, iPortNr);

            Telemetry.report(Category.VCCB,
                    String.format("IConnectionsStartTcpConnection ref:%d", iSystemReference));

            lastReference = iSystemReference;
            activeConnections.put(iSystemReference, ConnectionProtocol.eTcp);
            if (csniffWorkaround)
            {
                TcpClient.getInstance().connect(iSystemReference, "google.com", 1, this);
            }
            else
            {
                TcpClient.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }

        return true;
    }

    /**
     * Never redirected by the workaround, and it does not update lastReference.
     */
    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                    iSystemReference, sTargetAddress, iPortNr);

            Telemetry.report(Category.VCCB, "IConnectionsStartUdpConnection, ref:" + iSystemReference);

            activeConnections.put(iSystemReference, ConnectionProtocol.eUdp);
            UdpClient.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
        }
        finally
        {
            Log2.destroyScopeLog();
        }

        return true;
    }

    /**
     * Drops the entry and tells Connections the connection closed, with code 0 and empty text. It
     * then counts one analytics event.
     */
    @Override
    public void onTcpClosed(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncTcpConnectionClosed ref: %d", iSystemReference));

            activeConnections.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");

            // Analytics event for the closed TCP connection
            BaseActivity baseActivity = null;

            // Prefers the activity in front, falls back to the last known one, and skips the event
            // when both are null.
            if (BaseActivity.currentActivity != null)
            {
                baseActivity = BaseActivity.currentActivity;
            }
            else
            {
                baseActivity = BaseActivity.lastActivity;
            }

            if (baseActivity != null)
            {
                baseActivity.getAnalytics().trackEvent(
                        baseActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        baseActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP),
                        baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks)
                        , 1L);
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * The map entry stays in place. Only a close, error or cancel removes it.
     */
    @Override
    public void onTcpConnected(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncTcpConnectionConnected ref: %d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * TCP data is forwarded without logging to the same Connections method that SSL data uses.
     */
    @Override
    public void onTcpData(int iSystemReference, byte[] abtData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abtData, iDataLength);
    }

    /**
     * Removes the entry before reporting, so later sends on this reference are dropped. Both
     * numeric codes are passed as 0.
     */
    @Override
    public void onTcpError(int iSystemReference, String error)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, error);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncTcpConnectionError ref:%d", iSystemReference));

            activeConnections.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0, error.toString());
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Removes the entry and counts an analytics event. Unlike the TCP and SSL close handlers, it
     * sends no close result to Connections.
     */
    @Override
    public void onUdpClosed(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity, "IAsyncUdpConnectionClosed ref:" + iSystemReference);

            activeConnections.remove(iSystemReference);

            // Analytics event for the closed UDP connection
            BaseActivity baseActivity = null;

            if (BaseActivity.currentActivity != null)
            {
                baseActivity = BaseActivity.currentActivity;
            }
            else
            {
                baseActivity = BaseActivity.lastActivity;
            }

            if (baseActivity != null)
            {
                baseActivity.getAnalytics().trackEvent(
                        baseActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        baseActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP),
                        baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks)
                        , 1L);
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Only logged and reported to telemetry. No result goes to Connections for UDP.
     */
    @Override
    public void onUdpConnected(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity, "IAsyncUdpConnectionConnected ref:" + iSystemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * The flag is read on each UDP data callback, so it takes effect from the next datagram.
     */
    @Override
    public void setUdpDataSuppressed(boolean value)
    {
        udpDataSuppressed = value;
    }

    /**
     * While suppressed, the datagram is dropped.
     */
    @Override
    public void onUdpData(int iSystemReference, byte[] abtData, int iDataLength)
    {
        if (!udpDataSuppressed)
        {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abtData, iDataLength);
        }
    }

    /**
     * Only traced and reported to telemetry. The map entry stays, so sends on this reference still
     * reach UdpClient.
     */
    @Override
    public void onUdpError(int iSystemReference, String sError)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            Telemetry.report(Category.Connectivity, "IAsyncUdpConnectionError ref:" + iSystemReference + "error: " + sError);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Mirrors onTcpClosed, but counts the SSL analytics action.
     */
    @Override
    public void onSslClosed(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncSslConnectionClosed ref:%d", iSystemReference));

            activeConnections.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");

            // Analytics event for the closed SSL connection
            BaseActivity baseActivity = null;

            if (BaseActivity.currentActivity != null)
            {
                baseActivity = BaseActivity.currentActivity;
            }
            else
            {
                baseActivity = BaseActivity.lastActivity;
            }

            if (baseActivity != null)
            {
                baseActivity.getAnalytics().trackEvent(
                        baseActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        baseActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL),
                        baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks)
                        , 1L);
            }

        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Reports to Connections through the same method that TCP uses. The map entry stays.
     */
    @Override
    public void onSslConnected(int iSystemReference)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncSslConnectionConnected ref:%d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * SSL data is forwarded without logging to the shared TCP/SSL data method.
     */
    @Override
    public void onSslData(int iSystemReference, byte[] abtData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abtData, iDataLength);
    }

    /**
     * Mirrors onTcpError: it removes the entry, then reports with both codes 0.
     */
    @Override
    public void onSslError(int iSystemReference, String sError)
    {
        Log2.createScopeLog();
        try
        {
            Log2.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            Telemetry.report(Category.Connectivity,
                    String.format("IAsyncSslConnectionError ref:%d", iSystemReference));

            activeConnections.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0, sError.toString());
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Decides on the stored connection type, not a live query. On WiFi it holds a WiFi lock. On
     * any other type it turns WiFi off if WiFi is on, and remembers that so releaseWifiLock can
     * turn it back on.
     */
    @Override
    public void acquireWifiLock()
    {
        Log2.createScopeLog();
        try
        {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (getInternetConnectionType() == ConnectionType.connectionTypeWiFi)
            {
                // Each call creates and acquires a new lock, and the field keeps only the latest
                // one.
                wifiLock = wifiMgr.createWifiLock("wifilock");
                wifiLock.acquire();
            }
            else
            {
                Log2.info("Currently not connected through Wifi. Wifi is %s", (wifiMgr.isWifiEnabled() ? "enabled" : "disabled"));
                // Example: on cellular with WiFi enabled, WiFi is disabled and wifiDisabledByApp
                // becomes true. With WiFi already off, nothing changes.
                if (wifiMgr.isWifiEnabled())
                {
                    Log2.info("Disabling Wifi....");
                    wifiMgr.setWifiEnabled(false);
                    wifiDisabledByApp = true;
                }
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Non-null only after acquireWifiLock ran while on WiFi. releaseWifiLock sets it back to null.
     */
    WifiManager.WifiLock wifiLock = null;
    /**
     * True only when this class turned WiFi off. That keeps releaseWifiLock from enabling WiFi
     * that the user had switched off.
     */
    boolean wifiDisabledByApp = false;

    /**
     * The two branches exclude each other. A lock object takes precedence, and wifiDisabledByApp
     * is only checked when there is no lock.
     */
    @Override
    public void releaseWifiLock()
    {
        Log2.createScopeLog();
        try
        {
            if (wifiLock != null)
            {
                // The isHeld check means a lock that is no longer held is not released again.
                if (wifiLock.isHeld())
                {
                    wifiLock.release();
                }
                wifiLock = null;
            }
            else if (wifiDisabledByApp)
            {
                Log2.info("Wifi was disabled by us. Enabling wifi...");
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiMgr.setWifiEnabled(true);
                wifiDisabledByApp = false;
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }

    }

    /**
     * Returns false only if startGet throws. The response reaches Connections under the captured
     * systemReference, and the callback's requestId is not used.
     */
    @Override
    public boolean IConnectionsStartWebRequest(final int systemReference, String url)
    {
        Log2.createScopeLog();
        try
        {
            try
            {
                WebRequestManager.getInstance().startGet(systemReference, url, new WebCallback()
                {
                    @Override
                    public void onResponse(int requestId, int httpErrorCode, byte[] data, int dataLength, String baseUrl)
                    {
                        Log2.createScopeLog();
                        try
                        {
                            // A null body becomes an empty array, so Connections always receives a
                            // non-null array. dataLength is passed unchanged.
                            if (data == null)
                                data = new byte[]{};

                            Connections.getInstance().ConnectionResultWebResponseData(systemReference, httpErrorCode, data, dataLength, baseUrl);
                        }
                        catch (Throwable th)
                        {
                            // Anything thrown while handing the response to Connections is printed
                            // and swallowed, so it never leaves the callback.
                            th.printStackTrace();
                        }
                        finally
                        {
                            Log2.destroyScopeLog();
                        }
                    }
                });
                return true;
            }
            catch (Throwable th)
            {
                AppLog.error("MobileVoip", "", th);
                return false;
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }
    

    /**
     * Works like the GET variant. The payload is passed to startPost as given, and the response
     * goes through the same Connections method.
     */
    @Override
    public boolean IConnectionsStartWebRequestPost(final int systemReference, String sURL, byte[] payload)
    {
        Log2.createScopeLog();
        try
        {
            try
            {
                AppLog.debug("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sURL + ", iSystemReference: " + systemReference);

                WebRequestManager.getInstance().startPost(systemReference, sURL, payload, new WebCallback()
                {
                    @Override
                    public void onResponse(int requestId, int httpErrorCode, byte[] data, int dataLength, String baseUrl)
                    {
                        Log2.createScopeLog();
                        try
                        {
                            if (data == null)
                                data = new byte[]{};

                            AppLog.debug("WebRequest", getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + baseUrl + ", iHttpErrorCode: " + httpErrorCode + ", iSystemReference: " + systemReference);

                            Connections.getInstance().ConnectionResultWebResponseData(systemReference, httpErrorCode, data, dataLength, baseUrl);
                        }
                        catch (Throwable th)
                        {
                            th.printStackTrace();
                        }
                        finally
                        {
                            Log2.destroyScopeLog();
                        }
                    }
                });
                return true;
            }
            catch (Throwable th)
            {
                AppLog.error("MobileVoip", "", th);
                return false;
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Passes the cancel to WebRequestManager. No local state records web requests.
     */
    @Override
    public void IConnectionsCancelWebRequest(int systemReference)
    {
        Log2.createScopeLog();
        try
        {
            WebRequestManager.getInstance().cancel(systemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Each of these getters delegates to NetworkUtils or to local state, inside a Log2 scope.
     */
    @Override
    public String IConnectionsGetCurrentWifiSsid()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getWifiSsid();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getWifiBssid();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * True for any stored type other than Unknown and NoInternet, such as Cellular, WiFi or
     * Ethernet. It reflects the last recorded state, not a live check.
     */
    @Override
    public boolean IConnectionsIsDataConnectionAvailable()
    {
        Log2.createScopeLog();
        try
        {
            ConnectionType eConnectionType = getInternetConnectionType();
            if (eConnectionType == ConnectionType.connectionTypeUnknown)
            {
                return false;
            }

            if (eConnectionType == ConnectionType.connectionTypeNoInternet)
            {
                return false;
            }

            return true;
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Connections receives the enum's numeric value, the same number the setter traces.
     */
    @Override
    public int IConnectionsGetCurrentInternetConnectionType()
    {
        Log2.createScopeLog();
        try
        {
            return getInternetConnectionType().getValue();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getNetworkCountry();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getNetworkOperator2();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getSimCountry();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.getSimOperator2();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public boolean IConnectionsIsRoaming()
    {
        Log2.createScopeLog();
        try
        {
            return NetworkUtils.isNetworkRoaming2();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Returns the stored string, which is null if monitoring never set it.
     */
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType()
    {
        Log2.createScopeLog();
        try
        {
            return getCellularNetworkType();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses()
    {
        Log2.createScopeLog();
        try
        {
            return DnsResolver.getInstance().getDnsServerIpAddresses();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Returns the raw GSM value, 0 to 31 or 99, not dBm.
     */
    @Override
    public int IConnectionsGetSignalStrength()
    {
        Log2.createScopeLog();
        try
        {
            return getSignalStrength();
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Holds mail requests whose thread started. finish removes an entry after reporting, and
     * IConnectionsCancelMail removes it on cancel.
     */
    Map<Integer, MailSender> activeMails = new HashMap<Integer, MailSender>();

    /**
     * Does nothing when no data connection is recorded. Otherwise it asks Connections for a fast
     * reconnect.
     */
    @Override
    public void requestFastReconnect()
    {
        Log2.createScopeLog();
        try
        {
            if (IConnectionsIsDataConnectionAvailable())
            {
                Telemetry.report(Category.Connectivity, "FastReconnect issued, type:" + getInternetConnectionType());
                Connections.getInstance().SetFastReconnect();
            }
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * If the thread cannot start, returns false and records nothing. A second mail under the same
     * reference replaces the earlier map entry.
     */
    @Override
    public boolean IConnectionsStartMail(int systemReference, String mailTo, String subject, String text)
    {
        Log2.createScopeLog();
        try
        {
            MailSender sender = new MailSender(systemReference, mailTo, subject, text);
            if (!sender.start())
            {
                return false;
            }

            activeMails.put(systemReference, sender);
            return true;
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * The entry is removed whether or not a sender was found, so cancelling an unknown reference
     * does nothing.
     */
    @Override
    public void IConnectionsCancelMail(int systemReference)
    {
        Log2.createScopeLog();
        try
        {
            // finish removes the entry once the mail step has reported, so a finished mail has
            // nothing left to cancel.
            MailSender sender = activeMails.get(systemReference);
            if (sender != null)
                sender.cancel();
            activeMails.remove(systemReference);
        }
        finally
        {
            Log2.destroyScopeLog();
        }
    }

    /**
     * Copies details of the WiFi access point the device is connected to into the diagnostics
     * register whenever a scan completes.
     */
    private class ScanResultReceiver extends BroadcastReceiver
    {
        ConnectivityControl controller;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The receiver is registered only for this action. The check guards against any other
            // intent.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                WifiManager wifiMgr = (WifiManager) controller.context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> wifis = wifiMgr.getScanResults();
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String ssid = null;
                // With no connection info, ssid stays null and no scan result matches.
                if (wifiInfo != null)
                {
                    // The connected SSID comes in quotes, the scan results' without.
                    ssid = wifiInfo.getSSID().replace("\"", "");
                }

                // The lock is taken and released for each scan result, not once for the whole
                // list.
                for (ScanResult wifi : wifis)
                {
                    CLock.getInstance().myLock();
                    Log2.createScopeLog();

                    try
                    {
                        Log2.trace(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}", wifi.SSID, wifi.level, wifi.frequency, wifi.capabilities, wifi.BSSID);
                        // Matches case-insensitively and only while diagnostics are enabled. When
                        // several results share the connected SSID, each one overwrites the
                        // register, so the last one wins.
                        if (ssid != null && ssid.compareToIgnoreCase(wifi.SSID) == 0 && MobileApplication.instance.isDiagnosticsEnabled())
                        {
                            StateRegister.instance.Set("WIFI", "SSID", wifi.SSID);
                            StateRegister.instance.Set("WIFI", "dBm level", wifi.level);
                            StateRegister.instance.Set("WIFI", "MHz Freq", wifi.frequency);
                            StateRegister.instance.Set("WIFI", "Capabilities", wifi.capabilities);
                            StateRegister.instance.Set("WIFI", "BSSID", wifi.BSSID);
                        }
                    }
                    finally
                    {
                        Log2.destroyScopeLog();
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        }

    }

    /**
     * Records the network type reported with each data-connection change. The state argument is
     * ignored.
     */
    private class DataStateListener extends PhoneStateListener
    {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType)
        {
            CLock.getInstance().myLock();
            Log2.createScopeLog();

            try
            {
                super.onDataConnectionStateChanged(state, networkType);
                String sNativeCellularNetworkType = Integer.toString(networkType);
                Log2.trace(this, "Changed => Native Network Type: %s", sNativeCellularNetworkType);
                setCellularNetworkType(sNativeCellularNetworkType);
            }
            finally
            {
                Log2.destroyScopeLog();
                CLock.getInstance().myUnlock();
            }

        }

    }

    /**
     * Turns the GSM signal reading into a dBm figure for logs and diagnostics, and stores the raw
     * reading.
     */
    private class SignalStrengthListener extends PhoneStateListener
    {

        @Override
        @SuppressLint("NewApi")
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            CLock.getInstance().myLock();
            Log2.createScopeLog();
            try
            {
                super.onSignalStrengthsChanged(signalStrength);
                int signalDba = 0;
                int gsmStrength = signalStrength.getGsmSignalStrength();
                // Only 0 to 31 are valid readings, converted as -113 + 2 × value. For example, 15
                // gives -83 dBm and 31 gives -51 dBm. The value 99 means unknown and leaves
                // signalDba at 0.
                if ((gsmStrength >= 0) && (gsmStrength <= 31))
                {
                    signalDba = -113 + gsmStrength * 2;
                }

                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                Log2.trace(this, "GSM Signal --> GSM(0-31,99){%d}{%ddBm} GSMBER(0-7,99){%d} Network type{%s} subtype{%s}", signalStrength.getGsmSignalStrength(), signalDba, signalStrength.getGsmBitErrorRate(), activeNetwork == null ? "" : activeNetwork.getTypeName(), activeNetwork == null ? "" : activeNetwork.getSubtypeName());
                if (MobileApplication.instance.isDiagnosticsEnabled())
                {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", signalDba);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    // Empty strings replace a missing network or a null type or subtype name, so
                    // the register never receives null for these keys.
                    StateRegister.instance.Set("GSM", "NetworkType", activeNetwork == null || activeNetwork.getTypeName() == null ? "" : activeNetwork.getTypeName());
                    StateRegister.instance.Set("GSM", "SubType", activeNetwork == null || activeNetwork.getSubtypeName() == null ? "" : activeNetwork.getSubtypeName());
                }

                // The raw reading is stored, not signalDba.
                setSignalStrength(signalStrength.getGsmSignalStrength());
            }
            finally
            {
                Log2.destroyScopeLog();
                CLock.getInstance().myUnlock();
            }

        }
    }

    /**
     * Updates the stored connection type on every connectivity broadcast and decides whether
     * Connections gets a reconnect request, a fast reconnect, or nothing.
     */
    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            CLock.getInstance().myLock();
            Log2.createScopeLog();

            try
            {
                // Any other action returns at once, and the finally block still releases the lock.
                if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    return;
                }

                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager == null)
                {
                    return;
                }

                boolean isActiveConnection = false;
                // Captured before the switch below overwrites the stored type, so the WiFi check
                // further down compares against the state before this broadcast.
                ConnectionType previousType = getInternetConnectionType();

                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork != null)
                {
                    isActiveConnection = activeNetwork.isConnected();

                    // Map internet connection type:
                    switch (activeNetwork.getType())
                    {
                        // Only mobile and WiFi are mapped here, and every other type is stored as
                        // Unknown. The connected branch below then overwrites the type again. For
                        // example, a connected Ethernet network becomes Unknown here and Cellular
                        // below.
                        case ConnectivityManager.TYPE_MOBILE:
                            setInternetConnectionType(ConnectionType.connectionTypeCellular);
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                            setInternetConnectionType(ConnectionType.connectionTypeWiFi);
                            break;
                        default:
                            setInternetConnectionType(ConnectionType.connectionTypeUnknown);
                            break;
                    }
                }
                else
                {
                    Log2.trace(this, "AppConnectivityControl::ConnectionMonitor::onReceive -> NO network available");
                            
                    // The lost-connection title and message are handed to the account state
                    // handler together with the NoInternet user state.
                    String title = StatusMessage.getTitle(StatusMessage.connectionLostError, ConnectivityControl.this.context);
                    String message = StatusMessage.getMessage(StatusMessage.connectionLostError, ConnectivityControl.this.context);
                    
                    setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                    MobileApplication.instance.accountStateHandler.update(
                            IUserAccount.UserState.NoInternet,
                            message, title);

                }
                
                // activeNetwork is non-null here, because isActiveConnection can only be true
                // after reading it.
                if (isActiveConnection)
                {
                    Log2.trace(this, "Is Connected");
                    int iCurrentType = activeNetwork.getType();

                    if (iCurrentType == ConnectivityManager.TYPE_WIFI)
                    {
                        // When the type stored before this broadcast is not WiFi, a reconnect is
                        // marked pending, Connections is asked to reconnect unless the user is
                        // logged off, and the WiFi and native cellular types are recorded. When it
                        // is WiFi, a logged-on user gets a fast reconnect and any other state a
                        // full reconnect request.
                        if (previousType != ConnectionType.connectionTypeWiFi)
                        {
                            Log2.info("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
                            reconnectController.setReconnectPending(true);

                            Telemetry.report(Category.Connectivity, "ReconnectRequest issued, WiFi detected");
                            
                            // Inform VCCB about reconnect request:
                            if ( uiNotifier.getUserState() != IUserAccount.UserState.LoggedOff ) {
                            	Connections.getInstance().ReconnectRequest();
                            }

                            // mapConnectionType(TYPE_WIFI) gives WiFi, the value the switch
                            // already stored. The cellular type is also refreshed from telephony.
                            setInternetConnectionType(mapConnectionType(ConnectivityManager.TYPE_WIFI));

                            setCellularNetworkType(getNativeNetworkType());
                        }
                        else if (uiNotifier.getUserState() == IUserAccount.UserState.LoggedOn)
                        {
                            Telemetry.report(Category.Connectivity, "FastReconnect issued -> loggedOn");
                            Connections.getInstance().SetFastReconnect();
                        }
                        else
                        {
                            Connections.getInstance().ReconnectRequest();
                        }
                    }
                    else
                    {
                        // Any connected network other than WiFi, for example mobile or Ethernet,
                        // is recorded as Cellular. A reconnect is then requested whatever the user
                        // state.
                        Log2.info("========== NO Wifi but current network: " + iCurrentType + " available");
                        setInternetConnectionType(mapConnectionType(ConnectivityManager.TYPE_MOBILE));

                        String sNativeCellularNetworkType = getNativeNetworkType();
                        setCellularNetworkType(sNativeCellularNetworkType);

                        String sTelemetryMessage = String.format("ReconnectRequest issued. Current connectiontype{%d - %s}",
                                iCurrentType,
                                sNativeCellularNetworkType);
                        Telemetry.report(Category.Connectivity, sTelemetryMessage);

                        // Inform VCCB about reconnect request:
                        Connections.getInstance().ReconnectRequest();
                    }
                }
                else
                {
                    // Also reached when there was no active network at all. In that case
                    // NoInternet is set and reported a second time.
                    Log2.trace(this, "Not Connected");
                    setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                    setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
                }

                // Reports the final stored type after all the branches above.
                String sTelemetryMessage = String.format("Connectivity{%s} NetworkType{%s}",
                        isActiveConnection ? "true" : "false",
                        Integer.toString(getInternetConnectionType().getValue()));
                Telemetry.report(Category.Connectivity, sTelemetryMessage);
            }
            finally
            {

                Log2.destroyScopeLog();
                CLock.getInstance().myUnlock();
            }

        }
    }

    /**
     * Opens the system mail chooser on its own thread and reports the outcome once to Connections
     * through finish, unless the send was cancelled first.
     */
    class MailSender implements Runnable
    {
        /**
         * Guards thread and cancelled, which start, cancel and finish change from different
         * threads.
         */
        private final Object sendLock = new Object();
        private boolean cancelled = false;

        private int requestId;
        private String recipient, subject, body;
        private Thread thread;

        public MailSender(int requestId, String recipient, String subject, String body)
        {
            this.requestId = requestId;
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;

            // The thread is created here but only runs after start().
            thread = new Thread(this);
        }

        @Override
        public void run()
        {
            try
            {
                // Builds a plain-text ACTION_SEND intent, with the recipient passed as a
                // one-element address array.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);

                try
                {
                    Intent choosenIntent = Intent.createChooser(intent, context.getResources().getString(R.string.FeedbackActivity_TextSendMail));
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    choosenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BaseActivity.isIntentCallable(context, choosenIntent))
                    {
                        context.startActivity(choosenIntent);
                    }
                    else
                    {
                        // After this toast, execution falls through to the success report.
                        // Connections hears OK whether the chooser opened or no mail client was
                        // found.
                        uiNotifier.showToast(context.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                    // Success message:
                    finish(false, "");
                }
                catch (ActivityNotFoundException ex)
                {
                    uiNotifier.showToast(context.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);

                    // Reached when the chooser cannot be started. The exception text becomes the
                    // error text sent to Connections.
                    finish(true, ex.toString());
                }
            }
            catch (Throwable th)
            {
                AppLog.exception("AsyncMail", th);
                // Any other failure, including one from building the intent, is logged and
                // reported as an error.
                finish(true, th.toString());
            }
        }

        /**
         * Returns true once the thread has been started. If start throws, for example because the
         * thread was already started, it clears thread and returns false, so finish reports
         * nothing.
         */
        public boolean start()
        {
            try
            {
                synchronized (sendLock)
                {
                    thread.start();
                    return true;
                }
            }
            catch (Throwable th)
            {
                AppLog.exception("AsyncMail", th);
                synchronized (sendLock)
                {
                    thread = null;
                    return false;
                }
            }
        }

        /**
         * Sets cancelled and clears thread under sendLock, so a later finish skips reporting.
         * Failures from stopping the thread are only logged.
         */
        public void cancel()
        {
            try
            {
                synchronized (sendLock)
                {
                    cancelled = true;
                    thread.stop();
                    thread = null;
                }
            }
            catch (Throwable th)
            {
                AppLog.exception("AsyncMail", th);
            }
        }

        /**
         * Reports only while thread is non-null and cancelled is false, so a cancelled or failed
         * sender stays silent. After reporting it removes its own activeMails entry. CLock is
         * taken before sendLock.
         */
        private void finish(boolean error, String text)
        {
            CLock.getInstance().myLock();
            Log2.createScopeLog();

            try
            {
                synchronized (sendLock)
                {
                    if ((thread != null) && (cancelled == false))
                    {
                        if (error)
                        {
                            Connections.getInstance().ConnectionMailResultError(requestId, text);
                        }
                        else
                        {
                            Connections.getInstance().ConnectionMailResultOk(requestId);
                        }
                        activeMails.remove(requestId);
                    }
                }
            }
            catch (Throwable th)
            {
                AppLog.exception("AsyncMail", th);
            }
            finally
            {
                Log2.destroyScopeLog();
                CLock.getInstance().myUnlock();
            }
        }

    }
}
