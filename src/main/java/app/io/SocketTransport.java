/*
 * Presents a socket's input and output streams as a MessageStream. Reads loop until the full
 * length has arrived, writes are flushed at once, and both directions add to public byte counters
 * that Connection can read.
 */
package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The socket under Connection's transport; counts the bytes in both directions.
 */
public final class SocketTransport implements MessageStream {
    public InputStream input;
    public int bytesSent;
    public int bytesReceived;
    private Socket socket;
    private OutputStream output;

    public SocketTransport(Socket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        this.input = in;
        this.output = out;
    }

    @Override
    public void read(byte[] b, int off, int len) throws IOException {
        // InputStream.read may return fewer bytes than asked, so this loops; a negative count
        // means the stream ended early and becomes an EOFException, and bytes already read still
        // count.
        while (len > 0) {
            int n = input.read(b, off, len);
            if (n < 0)
                throw new EOFException();
            off += n;
            len -= n;
            bytesReceived += n;
        }
    }

    @Override
    public int write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
        // Flushed on every write so a frame leaves at once instead of waiting in a buffer.
        output.flush();
        bytesSent += len;
        return len;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
