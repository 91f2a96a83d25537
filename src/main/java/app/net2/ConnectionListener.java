package app.net2;

/**
 * Receives global connection events.
 */
public interface ConnectionListener {
    void onStatus(int statusCode);

    void onSession(int sessionId, int state, String sessionGuid, String expiryData,
        boolean hasDeviceSecret);

    void onRequestComplete(BigObjectUploader uploader, int errorId);

    void onQueueSize(int queueSize);

    // Returns the request that handles an incoming message of the given type.
    Request findRequest(int requestType);
}
