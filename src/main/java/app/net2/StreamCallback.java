package app.net2;

/**
 * Receives the stream frames (types 6 to 10) for a stream id registered with
 * Connection.registerCallback.
 */
public interface StreamCallback {
    // One chunk of data
    int onData(byte[] b, int off, int len);

    // The last chunk has arrived
    void onComplete();

    // The stream failed; 3 means the connection was lost
    void onError(int code);

    // The server cancelled the stream
    void cancel();

    // The app cancelled the stream through Connection.cancel
    void onLocalCancel();
}
