/*
 * Collects one outgoing frame's payload in a fixed in-memory buffer, then writes it to a
 * DataStream behind a header of three ints: length, request id and request type. close empties the
 * buffer so the same object can hold the next frame. Reading is not supported.
 */
package app.net2;

import java.io.IOException;

import app.io.DataStream;
import app.io.MessageStream;

public final class BufferStream implements MessageStream {
    public int length = 0;
    public Request pendingRequest = null;
    public byte[] buffer;     // frame buffer

    public BufferStream(int size) {
        buffer = new byte[size + 1];
        this.close();
    }

    public BufferStream() {
        this(65536);
    }

    @Override
    public final void read(byte[] output, int position, int limit) throws IOException {
        throw new IOException("no read possible");
    }

    @Override
    public final int write(byte[] b, int offset, int l) throws IOException {
        if (l > buffer.length - length)
            throw new IOException("Not enough buffer space available");
        for (int i = 0; i < l; i++)
            buffer[length++] = b[offset++];
        return l;
    }

    public final void writeTo(DataStream output, int requestId, int requestType)
            throws IOException {
        // The length field counts the two ints after it plus the payload, so a 10-byte payload is
        // sent with length 18.
        int totalLength = length + 8;
        output.writeInt(totalLength);
        output.writeInt(requestId);
        output.writeInt(requestType);
        output.write(buffer, 0, length);
    }

    @Override
    public final void close() {
        this.length = 0;
        this.pendingRequest = null;
    }
}
