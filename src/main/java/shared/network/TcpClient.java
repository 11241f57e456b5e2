/*
 * Each connect puts a new socket in the map under its reference and starts a thread. The thread
 * connects, passes the socket through the secure hook, reports the connect and then reads until
 * end of stream. The hooks connected, received, closed and failed let a subclass choose which
 * callbacks are used. The map entry marks ownership: only the code that removes it reports
 * anything, whether that is close here or the thread at end of stream or on an error, so a
 * connection closed here reports nothing more. send and close act on whatever socket the map
 * holds, which is the secured one once the connection is up.
 */
package shared.network;

import JavaVoipCommonCodebaseItf.CLock;

import android.util.Log;

import solredor.MobileVoip.control.ConnectionsCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP connections by system reference, each read on a thread of its own. The callback hears of
 * the connect, each piece of data, the peer's close and any failure, under CLock. A connection
 * closed here reports nothing more.
 */
public class TcpClient
{
    private static final TcpClient instance = new TcpClient();
    /**
     * This limit covers only the TCP connect; the handshake and the reads get no timeout from this
     * value.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /**
     * A concurrent map, because the caller's thread and every connection thread add, replace and
     * remove entries.
     */
    private final Map<Integer, Socket> sockets = new ConcurrentHashMap<Integer, Socket>();

    public static TcpClient getInstance()
    {
        return instance;
    }

    /**
     * Runs the callback while holding CLock and releases the lock even if the callback throws;
     * DnsResolver and UdpClient use it too.
     */
    static void locked(Runnable callback)
    {
        CLock.getInstance().myLock();
        try
        {
            callback.run();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    public void connect(int reference, String host, int port, ConnectionsCallback callback)
    {
        start(reference, host, port, null, callback);
    }

    void start(final int reference, final String host, final int port, final String serviceName, final ConnectionsCallback callback)
    {
        final Socket socket = new Socket();
        // The socket is registered before the thread starts, so close can take it and end a
        // connect that is still in progress.
        sockets.put(reference, socket);
        new Thread(getClass().getSimpleName() + " " + reference)
        {
            @Override
            public void run()
            {
                try
                {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    // For plain TCP the same socket comes back; SslClient returns an SSL socket
                    // layered over it.
                    Socket stream = secure(socket, serviceName, port);
                    // replace succeeds only while the reference is still in the map. A null result
                    // means close ran during the connect or handshake, so the new stream is closed
                    // and nothing is reported.
                    if (sockets.replace(reference, stream) == null)
                    {
                        stream.close();
                        return;
                    }
                    locked(() -> connected(callback, reference));
                    InputStream in = stream.getInputStream();
                    // One buffer is reused for every read, so each callback gets a copy of just
                    // the bytes read; a 300-byte read passes a 300-byte array.
                    byte[] buffer = new byte[8192];
                    int length;
                    // read returns -1 at end of stream and never 0 with a non-empty buffer, so the
                    // loop ends only at end of stream or on an exception.
                    while ((length = in.read(buffer)) > 0)
                    {
                        byte[] data = Arrays.copyOf(buffer, length);
                        locked(() -> received(callback, reference, data));
                    }
                    // The close is reported only if the entry is still there; after close here,
                    // the thread ends without a report.
                    if (sockets.remove(reference) != null)
                    {
                        stream.close();
                        locked(() -> closed(callback, reference));
                    }
                }
                catch (IOException e)
                {
                    // An exception that follows close here finds no entry and stays silent;
                    // otherwise the entry is removed and the failure is reported.
                    if (sockets.remove(reference) != null)
                        locked(() -> failed(callback, reference, e.toString()));
                }
            }
        }.start();
    }

    /**
     * The socket that carries the data; a plain TCP connection carries it itself.
     */
    Socket secure(Socket socket, String serviceName, int port) throws IOException
    {
        return socket;
    }

    void connected(ConnectionsCallback callback, int reference)
    {
        callback.onTcpConnected(reference);
    }

    void received(ConnectionsCallback callback, int reference, byte[] data)
    {
        callback.onTcpData(reference, data, data.length);
    }

    void closed(ConnectionsCallback callback, int reference)
    {
        callback.onTcpClosed(reference);
    }

    void failed(ConnectionsCallback callback, int reference, String error)
    {
        callback.onTcpError(reference, error);
    }

    public void send(int reference, byte[] data)
    {
        Socket socket = sockets.get(reference);
        try
        {
            // An unknown or closed reference is skipped quietly, and write errors are only logged,
            // with no callback.
            if (socket != null)
                socket.getOutputStream().write(data);
        }
        catch (IOException e)
        {
            Log.w(getClass().getSimpleName(), "send on " + reference + ": " + e);
        }
    }

    public void close(int reference)
    {
        // Removing the entry first is what tells the reading thread not to report this close.
        Socket socket = sockets.remove(reference);
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            Log.w(getClass().getSimpleName(), "close of " + reference + ": " + e);
        }
    }

    public void disconnect(int reference)
    {
        close(reference);
    }
}
