/*
 * Adds TLS to TcpClient's connection thread. start opens the plain TCP socket and then calls
 * secure here, which wraps that socket and completes the handshake before anything is reported.
 * The results go to the engine's Ssl callbacks instead of the Tcp ones. A handshake or certificate
 * failure surfaces as an IOException, so the base class reports it through failed.
 */
package shared.network;

import solredor.MobileVoip.control.ConnectionsCallback;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * TLS connections by system reference, as TcpClient's. The server's certificate must be trusted by
 * the default SSL context and issued for the service name.
 */
public class SslClient extends TcpClient
{
    private static final SslClient instance = new SslClient();

    public static SslClient getInstance()
    {
        return instance;
    }

    public void connect(int reference, String host, int port, String serviceName, ConnectionsCallback callback)
    {
        // serviceName is passed on to secure as the name the certificate is checked against.
        start(reference, host, port, serviceName, callback);
    }

    @Override
    Socket secure(Socket socket, String serviceName, int port) throws IOException
    {
        try
        {
            // The SSL socket is layered over the socket that is already connected, and the final
            // true closes that socket when the SSL one closes. serviceName, not host, is given as
            // the peer's name.
            SSLSocket ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, serviceName, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail when the certificate does not
            // match serviceName.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // The handshake runs here on the connection thread, so onSslConnected comes only after
            // it succeeds.
            ssl.startHandshake();
            return ssl;
        }
        catch (GeneralSecurityException e)
        {
            // Wrapped so that the base class's IOException path reports it through onSslError.
            throw new IOException(e);
        }
    }

    @Override
    void connected(ConnectionsCallback callback, int reference)
    {
        callback.onSslConnected(reference);
    }

    @Override
    void received(ConnectionsCallback callback, int reference, byte[] data)
    {
        callback.onSslData(reference, data, data.length);
    }

    @Override
    void closed(ConnectionsCallback callback, int reference)
    {
        callback.onSslClosed(reference);
    }

    @Override
    void failed(ConnectionsCallback callback, int reference, String error)
    {
        callback.onSslError(reference, error);
    }
}
