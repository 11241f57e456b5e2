/*
 * Robolectric tests that send the app's log lines to a TCP listener on the loopback address.
 * startLoggingTo saves LogHost and LogPort in the settings preferences and runs onCreate again
 * while the test holds CLock, and the test releases the lock once it has logged the lines that
 * should be queued. Lines are read back from the accepted socket, one per line, in the form "tag:
 * message". The last test drives ReconnectingSocketWriter directly, to check that disconnect
 * cancels a scheduled reconnect.
 */
package solredor.MobileVoip.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import JavaVoipCommonCodebaseItf.CLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The app's log sent to a log host on this machine, as the settings name it at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest
{
    private static BufferedReader lines(Socket peer) throws Exception
    {
        // A read timeout of ten seconds makes a missing line fail the test rather than block it.
        peer.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
    }

    /** Starts the app with the log host set; what it logs until the lock is released is queued. */
    private static void startLoggingTo(ServerSocket listener)
    {
        MobileVoipApplication app = Started.app();
        // commit writes synchronously, so onCreate below reads the new host and port.
        app.getSharedPreferences("settings", 0).edit().putString("LogHost", "127.0.0.1").putInt("LogPort", listener.getLocalPort()).commit();
        // CLock is reentrant for the thread that holds it, so onCreate on this thread is not
        // blocked; other threads that take it wait until myUnlock.
        CLock.getInstance().myLock();
        app.onCreate();
    }

    @Test
    public void queuedLinesAreFlushedInOrderThenEachLineIsSent() throws Exception
    {
        // Port 0 picks any free port; the listener takes one pending connection and only on
        // loopback.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            startLoggingTo(listener);
            for (int i = 0; i < 10005; i++)
                Log2.info("test", "queued " + i);
            CLock.getInstance().myUnlock();

            BufferedReader in = lines(listener.accept());
            // The queue keeps the newest 10000 lines.
            assertEquals("test: queued 5", in.readLine());
            for (int i = 6; i < 10005; i++)
                assertEquals("test: queued " + i, in.readLine());
            // A message that already ends in a newline arrives as one line, with no empty line
            // after it.
            Log2.warn("test", "ends with a newline\n");
            Log2.error("test", "next");
            assertEquals("test: ends with a newline", in.readLine());
            assertEquals("test: next", in.readLine());
        }
    }

    @Test
    public void theWriterReconnectsFiveSecondsAfterTheHostWentAway() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            startLoggingTo(listener);
            CLock.getInstance().myUnlock();
            Socket first = listener.accept();
            Log2.info("test", "first");
            BufferedReader in = lines(first);
            // Skips any lines the app logged on its own before this one.
            while (!in.readLine().equals("test: first"))
                ;
            first.close();
            // The reconnect delay is measured from this moment, so the 500 ms sleep below counts
            // toward it.
            long closed = System.currentTimeMillis();

            // Once the writer has seen the close, lines wait for the next connection.
            Logs.sleep(500);
            Log2.info("test", "while away");
            BufferedReader again = lines(listener.accept());
            long waited = System.currentTimeMillis() - closed;
            // The window from 4.5 to 9 seconds leaves room around the five-second delay for when
            // the writer noticed the close and for thread scheduling.
            assertTrue("reconnected after " + waited + " ms", waited >= 4500 && waited < 9000);
            // The line logged while the host was away is expected on the new connection.
            while (!again.readLine().equals("test: while away"))
                ;
        }
    }

    @Test
    public void aDisconnectCancelsThePendingReconnect() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The writer is built on its own, without the app, so only its own connect and
            // disconnect are involved.
            ReconnectingSocketWriter writer = new ReconnectingSocketWriter("127.0.0.1", listener.getLocalPort());
            writer.connect();
            listener.accept().close();
            // The writer sees the close and schedules a reconnect.
            Logs.sleep(500);
            writer.disconnect();
            // Seven seconds is past the five-second reconnect delay, so a reconnect would have
            // arrived by then.
            listener.setSoTimeout(7000);
            try
            {
                // Only a timeout passes; an accepted connection means the reconnect still ran.
                listener.accept();
                fail("reconnected after a disconnect");
            }
            catch (SocketTimeoutException expected)
            {
            }
        }
    }
}
