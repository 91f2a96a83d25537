/*
 * Runs a JDK HttpServer on a free loopback port and checks the connection that PutRequest opens.
 * It must use PUT, carry the given key in X-API-Key and deliver the body the test writes. The
 * handler records one line per request and answers 204. The server is stopped in finally even when
 * an assertion fails.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import network.RequestFactory;

import org.junit.Test;

public class PutRequestTest {

    @Test
    public void makesPutCallWithApiKey() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apps", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-API-Key") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, as a 204 requires.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/1";
            HttpURLConnection request = new PutRequest(null, "key1", url, new RequestFactory()).getHttpRequest();
            // Output must be enabled before getOutputStream; getResponseCode then completes the
            // request, so the handler has run before seen is checked.
            request.setDoOutput(true);
            try (OutputStream body = request.getOutputStream()) {
                body.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(204, request.getResponseCode());
            assertEquals("[PUT key1 {}]", seen.toString());
        } finally {
            server.stop(0);
        }
    }
}
