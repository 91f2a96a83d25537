package app.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import network.RequestFactory;
import network.RequestMethod;

/**
 * Base of a call to a web service at baseUrl with a fixed HTTP method; the api key goes with
 * each request.
 */
public abstract class Account2 {
    protected final io.fabric.sdk.android.h_2 kit;
    private final String apiKey;
    private final String url;
    private final RequestFactory requestFactory;
    private final RequestMethod method;

    public Account2(io.fabric.sdk.android.h_2 kit, String apiKey, String baseUrl, RequestFactory requestFactory, RequestMethod method) {
        this.kit = kit;
        this.apiKey = apiKey;
        this.url = baseUrl;
        this.requestFactory = requestFactory;
        this.method = method;
    }

    /**
     * Opens the request to the service; the caller writes the body and reads the response.
     */
    public HttpURLConnection getHttpRequest() throws IOException {
        // Each call opens a new request; the key goes along as a header on every one.
        HttpURLConnection connection = requestFactory.buildHttpRequest(method, url);
        connection.setRequestProperty("X-API-Key", apiKey);
        return connection;
    }
}
