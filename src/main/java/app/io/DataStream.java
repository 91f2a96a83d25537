package app.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Typed reader and writer over its current MessageStream, which Connection swaps (socket, incoming
 * frame, outgoing frame buffer). Nothing is read ahead: every value takes exactly its own bytes.
 * Numbers are big-endian; a boolean is one byte; byte arrays carry an int length; every string
 * form is an int count of UTF-8 bytes (-1 for null) followed by those bytes.
 */
public class DataStream {
    /**
     * Connection swaps this between calls, so every read and write goes to whichever stream is
     * current then.
     */
    public MessageStream current;
    // Bytes read or written since the last beginFrame
    public int position;
    // Reads and writes may run on two threads at once, so each side has its own scratch buffer.
    private final byte[] readBuffer = new byte[8];
    private final byte[] writeBuffer = new byte[8];

    public void beginFrame() {
        position = 0;
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        // Relies on read returning only after exactly len bytes, because position advances by len.
        current.read(b, off, len);
        position += len;
    }

    public void skip(int n) throws IOException {
        // The scratch buffer is capped at 4096 bytes, so skipping a large payload never allocates
        // its full size. An n of 0 skips nothing.
        byte[] discard = new byte[Math.min(n, 4096)];
        while (n > 0) {
            int len = Math.min(n, discard.length);
            readFully(discard, 0, len);
            n -= len;
        }
    }

    // Raw bytes, no length
    public void write(byte[] b, int off, int len) throws IOException {
        current.write(b, off, len);
        position += len;
    }

    private long readNumber(int size) throws IOException {
        readFully(readBuffer, 0, size);
        long v = 0;
        for (int i = 0; i < size; i++)
            v = (v << 8) | (readBuffer[i] & 0xFF);
        return v;
    }

    private void writeNumber(long v, int size) throws IOException {
        for (int i = size - 1; i >= 0; i--) {
            // Writes the lowest byte last and drops bits beyond size. For example, 258 at size 4
            // becomes 00 00 01 02.
            writeBuffer[i] = (byte) v;
            v >>= 8;
        }
        write(writeBuffer, 0, size);
    }

    public int readInt() throws IOException {
        // Keeps the low 32 bits, so FF FF FF FF reads as -1.
        return (int) readNumber(4);
    }

    public long readLong() throws IOException {
        return readNumber(8);
    }

    public long readTimestamp() throws IOException {
        return readLong();
    }

    public byte readByte() throws IOException {
        return (byte) readNumber(1);
    }

    public boolean readBoolean() throws IOException {
        return readNumber(1) != 0;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public byte[] readBytes() throws IOException {
        int len = readInt();
        // A negative length is rejected before allocating; 0 gives an empty array, not null.
        if (len < 0)
            throw new IOException("invalid length " + len);
        byte[] b = new byte[len];
        readFully(b, 0, len);
        return b;
    }

    public String readString() throws IOException {
        int len = readInt();
        // Only -1 means null; other negative lengths are rejected.
        if (len == -1)
            return null;
        if (len < 0)
            throw new IOException("invalid length " + len);
        byte[] b = new byte[len];
        readFully(b, 0, len);
        return new String(b, StandardCharsets.UTF_8);
    }

    public String readNullableString() throws IOException {
        return readString();
    }

    public String readLabel() throws IOException {
        return readString();
    }

    public String readName() throws IOException {
        return readString();
    }

    public String readOptionalString() throws IOException {
        return readString();
    }

    public String readText() throws IOException {
        return readString();
    }

    public String readLine() throws IOException {
        return readString();
    }

    public void writeInt(int v) throws IOException {
        writeNumber(v, 4);
    }

    public void writeLong(long v) throws IOException {
        writeNumber(v, 8);
    }

    public void writeShort(short v) throws IOException {
        writeNumber(v, 2);
    }

    public void writeByte(byte v) throws IOException {
        writeNumber(v, 1);
    }

    public void writeBoolean(boolean v) throws IOException {
        writeNumber(v ? 1 : 0, 1);
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    // Length-prefixed; a null array is allowed when len is 0
    public void writeBytes(byte[] b, int off, int len) throws IOException {
        // The length is written even when it is 0, so the reader always finds it.
        writeInt(len);
        if (len > 0)
            write(b, off, len);
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
            return;
        }
        // The count is in UTF-8 bytes, not chars: "é" is written as length 2.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeBytes(b, 0, b.length);
    }

    public void writeNullableString(String s) throws IOException {
        writeString(s);
    }

    public void writeOptionalString(String s) throws IOException {
        writeString(s);
    }

    public void writeText(String s) throws IOException {
        writeString(s);
    }
}
