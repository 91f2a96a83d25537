package network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections that requests are made over.
 */
public class RequestFactory {

    /**
     * setRequestMethod takes the enum constant's name as the method string, so PUT is sent as
     * "PUT".
     */
    public HttpURLConnection buildHttpRequest(RequestMethod method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        return connection;
    }
}
