/*
 * Tests web requests started through ConnectivityControl. Each request's result appears as a
 * ConnectionResultWebResponseData line under the Connections tag, and the tests wait for that line
 * with Logs.await. Setup starts an HTTP server on a free loopback port. It answers GET with 200
 * and "hello", and POST with 201 and a body that echoes the request's content type and body. The
 * /slow path holds its answer until the release latch is counted down. Stop also counts it down,
 * so a handler that is still waiting can end before the server stops.
 */
package solredor.MobileVoip.NonWidgets.web;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.LocalhostCertificate;
import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.control.ConnectivityControl;

import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The engine's web requests through the app's ConnectivityControl and WebRequestManager, against
 * an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRequestTest
{
    private ConnectivityControl control;
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void start() throws Exception
    {
        control = Started.app().connectivityControl;
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().equals("POST")
                    ? (exchange.getRequestHeaders().getFirst("Content-Type") + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes()
                    : "hello".getBytes();
            if (exchange.getRequestURI().getPath().equals("/slow"))
                while (release.getCount() > 0)
                    Logs.sleep(20);
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void getAndPostDeliverStatusBodyAndBaseUrl()
    {
        control.IConnectionsStartWebRequest(20, base + "/get");
        // The fields are request id, status, body and body length, and on success the last field
        // is only the scheme and host of the URL, without port or path.
        Logs.await("Connections", "ConnectionResultWebResponseData(20, 200, hello, 5, http://127.0.0.1)");

        control.IConnectionsStartWebRequestPost(21, base + "/post", "payload".getBytes());
        // 201 and the echoed body show that the POST went out as application/octet-stream; 32 is
        // the body's length, 24 + 1 + 7 characters.
        Logs.await("Connections", "ConnectionResultWebResponseData(21, 201, application/octet-stream:payload, 32, http://127.0.0.1)");
    }

    @Test
    public void anEmptyUrlAnswers501AndARefusedConnectionMinusOne() throws Exception
    {
        // An empty URL is answered with 501 and an empty body, length and URL, without contacting
        // the server.
        control.IConnectionsStartWebRequest(22, "");
        Logs.await("Connections", "ConnectionResultWebResponseData(22, 501, , 0, )");

        // Stopping the server first makes the next connection fail; this is reported as status -1
        // with the full URL, path included.
        server.stop(0);
        control.IConnectionsStartWebRequest(23, base + "/get");
        Logs.await("Connections", "ConnectionResultWebResponseData(23, -1, , 0, " + base + "/get)");
    }

    @Test
    public void aCancelledRequestCallsBackNothing()
    {
        control.IConnectionsStartWebRequest(24, base + "/slow");
        // The request is cancelled while the server still holds /slow. Releasing the server then
        // lets the response arrive, and never waits half a second to check that no result line
        // appeared for id 24.
        control.IConnectionsCancelWebRequest(24);
        release.countDown();
        Logs.never("Connections", "ConnectionResultWebResponseData(24");
    }

    @Test
    public void aRedirectToAnotherProtocolIsFollowed() throws Exception
    {
        LocalhostCertificate certificate = new LocalhostCertificate();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(certificate.server));
        secure.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("secure".getBytes());
            exchange.close();
        });
        secure.start();
        // The platform follows a redirect itself only within one protocol.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://localhost:" + secure.getAddress().getPort() + "/get");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
            exchange.close();
        });
        // The default socket factory is process-wide, so it is swapped for one that trusts only
        // the test certificate and is put back in finally; otherwise later tests would inherit it.
        SSLSocketFactory systemDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(certificate.trusting.getSocketFactory());
        try
        {
            control.IConnectionsStartWebRequest(25, base + "/moved");
            Logs.await("Connections", "ConnectionResultWebResponseData(25, 200, secure, 6, https://localhost)");
        }
        finally
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemDefault);
            secure.stop(0);
        }
    }
}
