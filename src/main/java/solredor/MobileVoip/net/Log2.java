package solredor.MobileVoip.net;

import android.util.Log;

/**
 * The app's log: each line goes to android.util.Log and, once the remote log is started, to its
 * line writer as "tag: message".
 */
public final class Log2
{
    private static volatile LineWriter lineWriter = null;

    private Log2()
    {
    }

    /**
     * Sends the log to host:port from now on, or, without a host, keeps it on the device.
     */
    public static void startRemoteLog(String host, int port)
    {
        if (host == null || host.isEmpty())
        {
            lineWriter = null;
            return;
        }
        ReconnectingSocketWriter writer = new ReconnectingSocketWriter(host, port);
        lineWriter = writer;
        writer.reconnectIfNetworkUp();
    }

    /**
     * The owner's class name without its package.
     */
    public static String tagOf(Object owner)
    {
        String name = owner.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    static void write(int priority, String tag, String message)
    {
        String line = ScopeLock.indent() + message;
        Log.println(priority, tag, line);
        LineWriter writer = lineWriter;
        if (writer != null)
            writer.sendLine(tag + ": " + line);
    }

    public static void debug(String tag, String message)
    {
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message)
    {
        write(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message)
    {
        write(Log.WARN, tag, message);
    }

    public static void warning(String tag, String message)
    {
        warn(tag, message);
    }

    public static void error(String tag, String message)
    {
        write(Log.ERROR, tag, message);
    }

    public static void error(String tag, String message, Throwable t)
    {
        write(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void fatal(String tag, String message)
    {
        write(Log.ASSERT, tag, message);
    }
}
