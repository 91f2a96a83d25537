package network;

/**
 * HTTP methods a request can be made with.
 */
public enum RequestMethod {
    /**
     * Each constant's name is sent as the HTTP method, so it must stay uppercase.
     */
    PUT
}
