package app.io;

import java.io.IOException;

/**
 * A byte channel under a DataStream: the socket, one incoming frame, or the outgoing frame buffer.
 */
public interface MessageStream {
    // Reads exactly len bytes.
    void read(byte[] b, int off, int len) throws IOException;

    /**
     * Returns how many bytes were written.
     */
    int write(byte[] b, int off, int len) throws IOException;

    /**
     * Ends the channel; further reads or writes are not expected.
     */
    void close() throws IOException;
}
