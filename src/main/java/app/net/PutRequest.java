/*
 * Account2 variant whose request method is fixed to PUT; kit, API key, base URL and request
 * factory pass through unchanged.
 */
package app.net;

import network.RequestFactory;
import network.RequestMethod;

/**
 * Defines a PUT Request
 *
 */
public class PutRequest extends Account2 {


    public PutRequest(io.fabric.sdk.android.h_2 kit, String apiKey, String baseUrl, RequestFactory httpRequestFactory) {
        super(kit, apiKey, baseUrl, httpRequestFactory, RequestMethod.PUT);
    }

}
