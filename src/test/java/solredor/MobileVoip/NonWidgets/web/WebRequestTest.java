package solredor.MobileVoip.NonWidgets.web;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.control.ConnectivityControl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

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
        Logs.await("Connections", "ConnectionResultWebResponseData(20, 200, hello, 5, http://127.0.0.1)");

        control.IConnectionsStartWebRequestPost(21, base + "/post", "payload".getBytes());
        Logs.await("Connections", "ConnectionResultWebResponseData(21, 201, application/octet-stream:payload, 32, http://127.0.0.1)");
    }

    @Test
    public void anEmptyUrlAnswers501AndARefusedConnectionMinusOne() throws Exception
    {
        control.IConnectionsStartWebRequest(22, "");
        Logs.await("Connections", "ConnectionResultWebResponseData(22, 501, , 0, )");

        server.stop(0);
        control.IConnectionsStartWebRequest(23, base + "/get");
        Logs.await("Connections", "ConnectionResultWebResponseData(23, -1, , 0, " + base + "/get)");
    }

    @Test
    public void aCancelledRequestCallsBackNothing()
    {
        control.IConnectionsStartWebRequest(24, base + "/slow");
        control.IConnectionsCancelWebRequest(24);
        release.countDown();
        Logs.never("Connections", "ConnectionResultWebResponseData(24");
    }
}
