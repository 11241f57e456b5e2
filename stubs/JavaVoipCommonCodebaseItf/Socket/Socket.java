// Stand-in for the VoIP engine's socket layer (the engine is not part of this project): plain TCP
// on a thread of its own per socket, calling back under CLock as the engine does.
package JavaVoipCommonCodebaseItf.Socket;

import JavaVoipCommonCodebaseItf.CLock;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Socket
{
    private static final Socket instance = new Socket();

    private final AtomicInteger nextHandle = new AtomicInteger(1);
    private final Map<Integer, java.net.Socket> sockets = new ConcurrentHashMap<Integer, java.net.Socket>();

    public static Socket getInstance()
    {
        return instance;
    }

    /**
     * Starts connecting and puts the new handle in handles[0]. The outcome arrives through
     * callback: connected, then data until the peer closes (disconnected) or an error.
     */
    public boolean Start(final ISocket callback, int[] handles, int flags, final String host, final int port)
    {
        final int handle = nextHandle.getAndIncrement();
        final java.net.Socket socket = new java.net.Socket();
        sockets.put(handle, socket);
        handles[0] = handle;
        new Thread("Socket " + handle)
        {
            @Override
            public void run()
            {
                try
                {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                    locked(() -> callback.ISocketConnected(handle));
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) > 0)
                    {
                        byte[] data = Arrays.copyOf(buffer, length);
                        locked(() -> callback.ISocketData(handle, data, data.length));
                    }
                    if (sockets.remove(handle) != null)
                        locked(() -> callback.ISocketDisconnected(handle, 0));
                }
                catch (IOException e)
                {
                    Log.w("Socket", "Socket " + handle + " to " + host + ":" + port + ": " + e);
                    if (sockets.remove(handle) != null)
                        locked(() -> callback.ISocketError(handle, -1, 0));
                }
            }
        }.start();
        return true;
    }

    private static void locked(Runnable callback)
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

    public void Write(int handle, byte[] data, int length)
    {
        java.net.Socket socket = sockets.get(handle);
        try
        {
            if (socket != null)
                socket.getOutputStream().write(data, 0, length);
        }
        catch (IOException e)
        {
            Log.w("Socket", "Write on socket " + handle + ": " + e);
        }
    }

    /**
     * Closes the socket; a cancelled socket reports nothing more.
     */
    public void Cancel(int handle)
    {
        java.net.Socket socket = sockets.remove(handle);
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            Log.w("Socket", "Cancel of socket " + handle + ": " + e);
        }
    }
}
