/*
 * The contract between the engine and the Android network layer. The engine calls the IConnections
 * methods and the network-state getters, naming each connection, lookup, web request or mail by an
 * integer reference it chooses. TcpClient, SslClient, UdpClient and DnsResolver answer through the
 * on* methods with that same reference, and they call those methods while holding CLock.
 */
package solredor.MobileVoip.control;

import shared.MobileVoip.ConnectionType;

/**
 * What the engine asks of the platform's connectivity (the IConnections requests and the network
 * state), and how the network clients report back to it (the on* results, by system reference).
 */
public interface ConnectionsCallback
{
    ConnectionType getInternetConnectionType();

    String getCellularNetworkType();

    /**
     * TcpClient, UdpClient and SslClient report the connection's outcome later, through the on*
     * callbacks with this reference.
     */
    boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

    boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

    /**
     * sSSlServiceName is the name SslClient checks the server certificate against, and it can
     * differ from sTargetAddress.
     */
    boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);

    void IConnectionsSendData(int iSystemReference, byte[] abtData, int iDataLength);

    void IConnectionsCancelConnection(int iSystemReference);

    void setUdpDataSuppressed(boolean value);

    /**
     * A lookup cancelled through DnsResolver.cancel before its answer takes CLock gets no
     * callback.
     */
    boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);

    void IConnectionsCancelDnsQuery(int iSystemReference);

    String IConnectionsDnsSystemGetDnsServerIpAddresses();

    boolean IConnectionsStartWebRequest(int systemReference, String url);

    boolean IConnectionsStartWebRequestPost(int systemReference, String url, byte[] payload);

    void IConnectionsCancelWebRequest(int systemReference);

    boolean IConnectionsStartMail(int systemReference, String mailTo, String subject, String text);

    void IConnectionsCancelMail(int systemReference);

    void acquireWifiLock();

    void releaseWifiLock();

    void requestFastReconnect();

    boolean IConnectionsIsDataConnectionAvailable();

    int IConnectionsGetCurrentInternetConnectionType();

    String IConnectionsGetCurrentNativeCellularNetworkType();

    int IConnectionsGetSignalStrength();

    String IConnectionsGetCurrentWifiSsid();

    String IConnectionsGetCurrentWifiBssid();

    String IConnectionsGetCurrentNetworkCountryIso();

    String IConnectionsGetCurrentNetworkCountryOperator();

    String IConnectionsGetCurrentSimCountryIso();

    String IConnectionsGetCurrentSimCountryOperator();

    boolean IConnectionsIsRoaming();

    /**
     * Called from DnsResolver's lookup thread; sIpAddress is the resolved address in text form.
     */
    void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress);

    void onDnsError(int iSystemReference, String sHostName, String sError);

    /**
     * The onTcp* calls come from each connection's reading thread. Nothing follows onTcpClosed or
     * onTcpError for that reference, and nothing arrives at all once the connection is closed
     * through TcpClient.close.
     */
    void onTcpConnected(int iSystemReference);

    /**
     * From TcpClient, abtData is a new array exactly iDataLength bytes long.
     */
    void onTcpData(int iSystemReference, byte[] abtData, int iDataLength);

    void onTcpClosed(int iSystemReference);

    void onTcpError(int iSystemReference, String error);

    void onUdpConnected(int iSystemReference);

    void onUdpData(int iSystemReference, byte[] abtData, int iDataLength);

    /**
     * UdpClient sends this only after its own close has closed the socket.
     */
    void onUdpClosed(int iSystemReference);

    /**
     * UdpClient may send this more than once for port-unreachable replies, because receiving
     * continues; other errors end that connection's thread.
     */
    void onUdpError(int iSystemReference, String sError);

    /**
     * Comes only after the TLS handshake and the certificate check have passed.
     */
    void onSslConnected(int iSystemReference);

    void onSslData(int iSystemReference, byte[] abtData, int iDataLength);

    void onSslClosed(int iSystemReference);

    /**
     * Covers connect, handshake, certificate and read failures alike, passing the exception's text
     * as sError.
     */
    void onSslError(int iSystemReference, String sError);
}
