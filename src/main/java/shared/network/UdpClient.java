/*
 * Creates and connects each datagram socket on the caller's thread and reports setup failures at
 * once. It then registers the socket and starts a thread that reports the connect and passes each
 * received datagram to the engine. close removes and closes the socket, which makes the blocked
 * receive throw; the thread then sees the closed socket and reports it closed. A port-unreachable
 * error is reported, but receiving goes on.
 */
package shared.network;

import android.util.Log;

import solredor.MobileVoip.control.ConnectionsCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP connections by system reference, each received on a thread of its own, calling back under
 * CLock. UDP has no end of stream: a connection reports closed when it is closed here.
 */
public class UdpClient
{
    private static final UdpClient instance = new UdpClient();

    /**
     * A socket is put here only once it is connected.
     */
    private final Map<Integer, DatagramSocket> sockets = new ConcurrentHashMap<Integer, DatagramSocket>();

    public static UdpClient getInstance()
    {
        return instance;
    }

    public void connect(final int reference, final String host, final int port, final ConnectionsCallback callback)
    {
        final DatagramSocket socket;
        try
        {
            // Binds to a free local port on any address.
            socket = new DatagramSocket();
        }
        catch (SocketException e)
        {
            TcpClient.locked(() -> callback.onUdpError(reference, e.toString()));
            return;
        }
        try
        {
            // Connected here: the engine sends as soon as this returns.
            socket.connect(new InetSocketAddress(host, port));
        }
        catch (SocketException e)
        {
            // This socket never reaches the map, so it is closed here.
            socket.close();
            TcpClient.locked(() -> callback.onUdpError(reference, e.toString()));
            return;
        }
        // The socket is registered before the thread starts, so send works as soon as connect
        // returns.
        sockets.put(reference, socket);
        new Thread("UdpClient " + reference)
        {
            @Override
            public void run()
            {
                try
                {
                    // onUdpConnected comes from the receive thread, so it may arrive after the
                    // engine has already sent.
                    TcpClient.locked(() -> callback.onUdpConnected(reference));
                    // 65536 bytes holds the largest UDP datagram, so no datagram is cut short.
                    byte[] buffer = new byte[65536];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    while (true)
                    {
                        // Each receive shrinks the packet's length to the size of that datagram,
                        // so the length is reset to the full buffer before the next receive.
                        packet.setLength(buffer.length);
                        try
                        {
                            // A PortUnreachableException comes from an ICMP reply to an earlier
                            // send on the connected socket; it is reported and receiving
                            // continues.
                            socket.receive(packet);
                        }
                        catch (PortUnreachableException e)
                        {
                            TcpClient.locked(() -> callback.onUdpError(reference, e.toString()));
                            continue;
                        }
                        // The data is copied so the buffer can be reused; a 172-byte datagram
                        // yields a 172-byte array.
                        byte[] data = Arrays.copyOf(buffer, packet.getLength());
                        TcpClient.locked(() -> callback.onUdpData(reference, data, data.length));
                    }
                }
                catch (IOException e)
                {
                    // A socket closed by close here leads to onUdpClosed, and any other receive
                    // failure leads to onUdpError; either way the thread ends.
                    if (socket.isClosed())
                        TcpClient.locked(() -> callback.onUdpClosed(reference));
                    else
                        TcpClient.locked(() -> callback.onUdpError(reference, e.toString()));
                }
            }
        }.start();
    }

    public void send(int reference, byte[] data)
    {
        DatagramSocket socket = sockets.get(reference);
        try
        {
            if (socket != null)
                socket.send(new DatagramPacket(data, data.length));
        }
        catch (IOException e)
        {
            // Send failures are only logged and are not reported to the callback.
            Log.w("UdpClient", "send on " + reference + ": " + e);
        }
    }

    public void close(int reference)
    {
        DatagramSocket socket = sockets.remove(reference);
        if (socket != null)
            socket.close();
    }
}
