/*
 * Drives ConnectivityControl's engine-facing IConnections methods against TCP, UDP and TLS servers
 * on the loopback address, and against name lookups. Each request is started under a numeric
 * reference, and its results are checked by waiting for lines in the "Connections" log through
 * Logs.await, or by ruling them out with Logs.never. The "Analytics" log is checked the same way
 * for closed-connection records. The SSL test swaps the JVM's default SSLContext and restores it
 * in a finally block. The DNS cancel test takes the engine's CLock to fix the order between a
 * cancel and an answer.
 */
package solredor.MobileVoip.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.LocalhostCertificate;
import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

/**
 * The engine's TCP, UDP, SSL and DNS requests through the app's ConnectivityControl, against
 * servers on this machine; what reaches the engine is read from the Connections stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest
{
    private ConnectivityControl control;

    @Before
    public void start()
    {
        control = Started.app().connectivityControl;
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until exactly length
     * bytes have arrived and turns them into a String.
     */
    private static String read(Socket peer, int length) throws Exception
    {
        byte[] data = new byte[length];
        InputStream in = peer.getInputStream();
        for (int n = 0; n < length; )
            n += in.read(data, n, length - n);
        return new String(data);
    }

    @Test
    public void tcpCarriesDataBothWaysUntilThePeerCloses() throws Exception
    {
        // Port 0 lets the system pick a free port; the backlog of 1 is enough for the one
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The call returns true when the start is accepted, and reference 1 identifies this
            // connection in every log line that follows.
            assertTrue(control.IConnectionsStartTcpConnection(1, "127.0.0.1", server.getLocalPort()));
            Socket peer = server.accept();
            Logs.await("Connections", "ConnectionResultTcpSslConnectionConnected(1)");

            peer.getOutputStream().write("hello".getBytes());
            // Data reaches the engine as the reference, the text and the byte count.
            Logs.await("Connections", "ConnectionResultTcpSslConnectionData(1, hello, 5)");
            control.IConnectionsSendData(1, "ping".getBytes(), 4);
            assertEquals("ping", read(peer, 4));

            peer.close();
            // The peer's close is reported with 0 and an empty text, and it also leaves a
            // closed-TCP record in the Analytics log.
            Logs.await("Connections", "ConnectionResultTcpSslConnectionClosed(1, 0, )");
            Logs.await("Analytics", "Active Call / Connection closed TCP / Total clicks = 1");
        }
    }

    @Test
    public void tcpReportsARefusedConnectAndClosesOnCancelOrTestHost() throws Exception
    {
        int closedPort;
        // The port is bound and then released at once, so nothing listens there and the connect is
        // refused.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = unused.getLocalPort();
        }
        control.IConnectionsStartTcpConnection(2, "127.0.0.1", closedPort);
        // Only the start of the error line is given, so the rest of the exception message is not
        // checked.
        Logs.await("Connections", "ConnectionResultTcpSslConnectionError(2, 0, 0, java.net.ConnectException: Connection refused");

        // A backlog of 2 because two connections are accepted from this server.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
        {
            control.IConnectionsStartTcpConnection(3, "127.0.0.1", server.getLocalPort());
            Socket cancelled = server.accept();
            control.IConnectionsCancelConnection(3);
            // A read of -1 means the socket was closed from the control's side.
            assertEquals(-1, cancelled.getInputStream().read());

            // Turning the test host on drops the last started connection.
            control.IConnectionsStartTcpConnection(4, "127.0.0.1", server.getLocalPort());
            Socket last = server.accept();
            control.setUseTestHost(true);
            control.setUseTestHost(false);
            assertEquals(-1, last.getInputStream().read());
            // Neither the cancel nor the test-host switch reports a close to the engine.
            Logs.never("Connections", "ConnectionResultTcpSslConnectionClosed");
        }
    }

    @Test
    public void udpCarriesDataBothWaysUnlessSuppressed() throws Exception
    {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            // Both references send to the same server, and the packet ends up holding the sender
            // of the last one, reference 5.
            for (int reference : new int[] {13, 5})
            {
                // The engine sends as soon as the start returns.
                control.IConnectionsStartUdpConnection(reference, "localhost", server.getLocalPort());
                control.IConnectionsSendData(reference, "ping".getBytes(), 4);
                server.receive(packet);
                assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            }

            // getSocketAddress is the source of the last packet received, so the reply reaches
            // connection 5.
            server.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
            Logs.await("Connections", "ConnectionResultUdpConnectionData(5, pong, 4)");

            // While suppressed, incoming UDP data is not passed to the engine.
            control.setUdpDataSuppressed(true);
            server.send(new DatagramPacket("lost".getBytes(), 4, packet.getSocketAddress()));
            Logs.never("Connections", "ConnectionResultUdpConnectionData(5, lost");
            control.setUdpDataSuppressed(false);

            control.IConnectionsCancelConnection(13);
            control.IConnectionsCancelConnection(5);
            Logs.await("Analytics", "Active Call / Connection closed UDP");
        }
    }

    @Test
    public void sslChecksTheServerCertificateForTheServiceName() throws Exception
    {
        LocalhostCertificate certificate = new LocalhostCertificate();
        // The default context is JVM-wide, so it is saved and restored in the finally block.
        SSLContext systemDefault = SSLContext.getDefault();

        try (ServerSocket server = certificate.server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            // The server thread writes "secure", then echoes the next 4 bytes, until the socket is
            // closed; failed handshakes and the final close end up in the empty catch.
            new Thread(() -> {
                while (!server.isClosed())
                {
                    try (Socket peer = server.accept())
                    {
                        peer.getOutputStream().write("secure".getBytes());
                        peer.getOutputStream().write(read(peer, 4).getBytes());
                    }
                    catch (Exception refusedOrClosed)
                    {
                    }
                }
            }).start();

            // Not trusted by the system's certificates.
            control.IConnectionsStartSslConnection(6, "127.0.0.1", server.getLocalPort(), "localhost");
            Logs.await("Connections", "ConnectionResultTcpSslConnectionError(6, 0, 0, javax.net.ssl.SSLHandshakeException");

            // From here on the default context trusts the local certificate, and the SSL
            // connections pick it up.
            SSLContext.setDefault(certificate.trusting);
            try
            {
                // Even with the certificate trusted, the handshake fails because the service name
                // does not match the certificate.
                control.IConnectionsStartSslConnection(7, "127.0.0.1", server.getLocalPort(), "other.example");
                Logs.await("Connections", "ConnectionResultTcpSslConnectionError(7, 0, 0, javax.net.ssl.SSLHandshakeException");

                control.IConnectionsStartSslConnection(8, "127.0.0.1", server.getLocalPort(), "localhost");
                Logs.await("Connections", "ConnectionResultTcpSslConnectionConnected(8)");
                Logs.await("Connections", "ConnectionResultTcpSslConnectionData(8, secure, 6)");
                control.IConnectionsSendData(8, "ping".getBytes(), 4);
                // The 4 bytes echoed by the server thread come back as data.
                Logs.await("Connections", "ConnectionResultTcpSslConnectionData(8, ping, 4)");
            }
            finally
            {
                // Putting the system default back keeps other tests from trusting the local
                // certificate.
                SSLContext.setDefault(systemDefault);
            }
        }
    }

    @Test
    public void dnsAnswersThroughConnectionsUnlessCancelled()
    {
        // The lookup returns true, and the resolved address comes back in the result line.
        assertTrue(control.IConnectionsDnsQuery(9, "localhost"));
        Logs.await("Connections", "DnsQueryResultOk(9, localhost, 127.0.0.1)");

        // The .invalid top-level domain never resolves, so the lookup ends in
        // UnknownHostException.
        control.IConnectionsDnsQuery(10, "no-such-host.invalid");
        Logs.await("Connections", "DnsQueryResultError(10, no-such-host.invalid, java.net.UnknownHostException");

        // The engine cancels under its lock, before the answer can take it.
        CLock.getInstance().myLock();
        control.IConnectionsDnsQuery(11, "localhost");
        // The lock is held while the cancel runs, so the lookup cannot report until the query is
        // already cancelled.
        control.IConnectionsCancelDnsQuery(11);
        CLock.getInstance().myUnlock();
        Logs.never("Connections", "DnsQueryResultOk(11");
    }

    @Test
    public void dnsServersAreTheActiveNetworksOnes() throws Exception
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        // DNS servers are taken from the LinkProperties of the active network.
        properties.setDnsServers(Arrays.asList(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("127.0.0.54")));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), properties);

        // The addresses are joined with commas, in list order.
        assertEquals("127.0.0.53,127.0.0.54", control.IConnectionsDnsSystemGetDnsServerIpAddresses());
    }

    @Test
    public void stopMonitoringClosesEveryOpenConnection() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            control.IConnectionsStartTcpConnection(12, "127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            // stopMonitoring closes the open connection, so the peer reads end of stream.
            control.stopMonitoring();
            assertEquals(-1, peer.getInputStream().read());
        }
    }
}
