// Stand-in for the VoIP engine's connection layer (the engine is not part of this project): it
// only writes each result or request it receives to the log, one line a call.
package JavaVoipCommonCodebaseItf.Connections;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class Connections
{
    private static final Connections instance = new Connections();

    public static Connections getInstance()
    {
        return instance;
    }

    private static void log(String method, Object... args)
    {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            if (arg instanceof byte[])
                arg = new String((byte[]) arg, StandardCharsets.UTF_8);
            line.append(i == 0 ? "" : ", ").append(arg);
        }
        Log.i("Connections", line.append(')').toString());
    }

    public void DnsQueryResultOk(int systemReference, String hostName, String ipAddress)
    {
        log("DnsQueryResultOk", systemReference, hostName, ipAddress);
    }

    public void DnsQueryResultError(int systemReference, String hostName, String error)
    {
        log("DnsQueryResultError", systemReference, hostName, error);
    }

    public void ConnectionResultTcpSslConnectionConnected(int systemReference)
    {
        log("ConnectionResultTcpSslConnectionConnected", systemReference);
    }

    public void ConnectionResultTcpSslConnectionData(int systemReference, byte[] data, int dataLength)
    {
        log("ConnectionResultTcpSslConnectionData", systemReference, data, dataLength);
    }

    public void ConnectionResultTcpSslConnectionClosed(int systemReference, int reason, String text)
    {
        log("ConnectionResultTcpSslConnectionClosed", systemReference, reason, text);
    }

    public void ConnectionResultTcpSslConnectionError(int systemReference, int errorCode, int errorNum, String error)
    {
        log("ConnectionResultTcpSslConnectionError", systemReference, errorCode, errorNum, error);
    }

    public void ConnectionResultUdpConnectionData(int systemReference, byte[] data, int dataLength)
    {
        log("ConnectionResultUdpConnectionData", systemReference, data, dataLength);
    }

    public void ConnectionResultWebResponseData(int systemReference, int httpCode, byte[] data, int dataLength, String baseUrl)
    {
        log("ConnectionResultWebResponseData", systemReference, httpCode, data, dataLength, baseUrl);
    }

    public void ConnectionMailResultOk(int systemReference)
    {
        log("ConnectionMailResultOk", systemReference);
    }

    public void ConnectionMailResultError(int systemReference, String error)
    {
        log("ConnectionMailResultError", systemReference, error);
    }

    public void ReconnectRequest()
    {
        log("ReconnectRequest");
    }

    public void SetFastReconnect()
    {
        log("SetFastReconnect");
    }
}
