/*
 * Limits reads to one incoming frame. readHeader takes the frame's length from the transport, read
 * passes bytes through while they stay within that length, and close skips whatever the handler
 * left unread. Any transport failure disconnects the connection before the exception is rethrown.
 */
package app.net2;

import java.io.IOException;

import app.io.DataStream;
import app.io.MessageStream;

public final class FrameReader implements MessageStream {
    private Connection connection;
    private int expectedLength = -1;
    private int bytesRead = 0;
    private DataStream transport;

    public FrameReader(Connection connection, DataStream transport)
            throws IOException {
        this.connection = connection;
        this.readHeader(transport);
    }

    @Override
    public final void read(byte[] b, int start, int length) throws IOException {
        // bytesRead is reset only by close, so each frame must be closed before the next
        // readHeader.
        if (this.bytesRead + length > this.expectedLength)
            throw new IOException("Read beyond request length");
        try {
            this.transport.readFully(b, start, length);
        } catch (IOException ioe) {
            this.connection.disconnect();
            throw ioe;
        }
        this.bytesRead += length;
    }

    @Override
    public final int write(byte[] b, int start, int length) throws IOException {
        throw new IOException("invalid Operation");
    }

    public final void readHeader(DataStream input) throws IOException {
        this.transport = input;
        try {
            this.expectedLength = input.readInt();
            // The length covers everything after the length field; values under 4 are rejected.
            if (this.expectedLength < 4)
                throw new IOException("invalid length");
        } catch (IOException ioe) { // Disconnect
            this.connection.disconnect();
            throw ioe;
        }
    }

    @Override
    public final void close() throws IOException {
        int skipLen = this.expectedLength - this.bytesRead;
        this.bytesRead = 0;
        if (skipLen > 0) {
            try {
                this.transport.skip(skipLen);
            } catch (IOException ioe) { // Disconnect
                this.connection.disconnect();
                throw ioe;
            }
        }
    }
}
