/*
 * Tests the Http plugin's request method against a JDK HttpServer on a loopback port. The server
 * echoes each request's method, Content-Type and body as its response body. start() gives each
 * test a fresh server and Host, stop() shuts the server, and request() wraps options into a plugin
 * call. The checks cover the status, header names in lower case, the body as text, redirects
 * returned rather than followed, and which failures give which error.
 */
package app.quanelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.HostRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HttpPluginTest {
    private HttpServer server;
    private String base;
    private Host host;

    // Echoes what it got: the method, the Content-Type header and the body; /moved redirects.
    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // runs, so runs don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(got);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // A missing Content-Type is concatenated as the text null. With an empty body this
            // gives "GET null " with a trailing space, as the GET test expects.
            byte[] body = (exchange.getRequestMethod() + " " + type + " " + got.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", "yes");
            if (exchange.getRequestURI().getPath().equals("/moved")) exchange.getResponseHeaders().add("Location", "/");
            // The length is the exact byte count of the echo, for the 302 as well, so the client
            // reads a fixed-length body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/moved") ? 302 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject request(String options) throws Exception {
        return host.call("{pluginId:'Http',methodName:'request',options:" + options + "}");
    }

    @Test
    public void getGivesStatusLowerCaseHeadersAndBody() throws Exception {
        JSONObject data = request("{url:'" + base + "/a',method:'GET',headers:{}}").getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        // The server sent X-Echo, so finding it under x-echo shows that header names are
        // lowercased.
        assertEquals("yes", data.getJSONObject("headers").getString("x-echo"));
        assertEquals("GET null ", data.getString("body"));
    }

    @Test
    public void postSendsTheBodyAndContentTypeAsGiven() throws Exception {
        // The method is given as lowercase post; the echoed POST shows the plugin sends it
        // upper-cased.
        JSONObject data = request("{url:'" + base + "/a',method:'post',headers:{'content-type':'application/json'},body:'{\"a\":1}'}")
            .getJSONObject("data");
        assertEquals("POST application/json {\"a\":1}", data.getString("body"));
        // A body method with no body is sent with an empty one.
        assertEquals("PUT null ", request("{url:'" + base + "/a',method:'PUT',headers:{}}").getJSONObject("data").getString("body"));
    }

    @Test
    public void aRedirectComesBackAsItIs() throws Exception {
        JSONObject data = request("{url:'" + base + "/moved',method:'GET',headers:{}}").getJSONObject("data");
        // 302 rather than the 200 that / would give shows the redirect was not followed.
        assertEquals(302, data.getInt("status"));
        assertEquals("/", data.getJSONObject("headers").getString("location"));
    }

    @Test
    public void aBadAddressOrAClosedPortIsRefused() throws Exception {
        // An ftp scheme is refused before any connection, with this exact message.
        JSONObject refused = request("{url:'ftp://127.0.0.1/',method:'GET',headers:{}}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("not an http address", refused.getJSONObject("error").getString("message"));
        int closed;
        // Binding port 0 and closing the socket at once leaves a port that is very likely unused,
        // so the connection is refused and the plugin reports code network.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JSONObject network = request("{url:'http://127.0.0.1:" + closed + "/',method:'GET',headers:{}}");
        assertEquals("network", network.getJSONObject("error").getString("code"));
    }
}
