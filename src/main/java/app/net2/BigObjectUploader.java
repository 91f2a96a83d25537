package app.net2;

import java.io.IOException;
import java.io.InputStream;

import app.io.DataStream;
import app.settings.AppSettings;

/**
 * Streams an InputStream to the server in frames that mirror the download stream: each carries
 * the stream id first; the first frame (7 or 9) also carries the name. Types 6 and 7 hold exactly
 * maxPayload raw bytes with more to follow, types 8 and 9 hold the rest as a byte array and end the
 * stream, and type 10 cancels it. The uploader queues itself again after each frame.
 */
public class BigObjectUploader extends Request {
    public Object tag;
    private String name;
    private InputStream input;
    private Connection connection;
    private UploadListener listener;
    private int streamId;
    private int bytesSent;
    private boolean started;
    private int chunkLength;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public BigObjectUploader(String name, InputStream input, Connection connection,
                             UploadListener listener) {
        this.name = name;
        this.input = input;
        this.connection = connection;
        this.listener = listener;
        this.finalFlag = true;
        this.streamFlag = true;
        this.tracked = false;
    }

    public void start() {
        // Ids come from a shared counter, so each upload gets its own. The id is taken before
        // queueing because every frame starts with it.
        streamId = AppSettings.nextStreamId++;
        connection.addListener(this);
        // A nonzero result means the upload was not queued. The listener is removed again and
        // status 1 is reported.
        if (connection.enqueue(this) != 0) {
            connection.removeListener(this);
            fail(1);
        }
    }

    // Stops the upload; a started stream is cancelled by its next frame.
    public void cancel() {
        cancelled = true;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    // Connection calls this with 3 when it drops the socket.
    public void fail(int status) {
        // Only the first end reports, so a failure racing a normal finish is reported once.
        if (finish()) {
            listener.onUploadStatus(this, status);
        }
    }

    // Returns false when the upload had already ended
    private synchronized boolean finish() {
        if (finished) return false;
        finished = true;
        try {
            if (input != null) input.close();
        } catch (IOException e) {
        }
        return true;
    }

    @Override
    public void writePayload(DataStream ds) throws IOException {
        if (finished) throw new IOException("upload ended");
        if (cancelled) {
            finish();
            connection.removeListener(this);
            // The cancel frame carries only the stream id. afterWrite then returns early, so the
            // listener gets no status.
            type = 10;
            ds.writeInt(streamId);
            return;
        }
        byte[] chunk = new byte[connection.maxPayload];
        chunkLength = 0;
        try {
            int n = 0;
            // read may return fewer bytes than asked, so the loop fills the chunk until it is full
            // or the input ends.
            while (chunkLength < chunk.length
                    && (n = input.read(chunk, chunkLength, chunk.length - chunkLength)) >= 0) {
                chunkLength += n;
            }
        } catch (IOException e) {
            connection.removeListener(this);
            fail(1);
            throw e;
        }
        // An exactly full chunk is not last, so input of exact multiples ends with an empty frame.
        // For example, maxPayload 1000 and 2000 bytes give 7, 6, then 8 with 0 bytes.
        boolean last = chunkLength < chunk.length;
        type = (last ? 8 : 6) + (started ? 0 : 1);
        ds.writeInt(streamId);
        if (!started) ds.writeString(name);
        // Full frames need no length because they are always exactly maxPayload; the last one is
        // length-prefixed.
        if (last) ds.writeBytes(chunk, 0, chunkLength);
        else ds.write(chunk, 0, chunkLength);
        // Set only after writing, so the name is sent once, in the first frame.
        started = true;
    }

    @Override
    public void afterWrite() {
        if (type == 10) return;
        // Bytes are counted only once the frame has gone out.
        bytesSent += chunkLength;
        if (type == 6 || type == 7) {
            // Queues itself again for the next chunk.
            if (connection.enqueue(this) != 0) {
                connection.removeListener(this);
                fail(1);
            }
        } else if (finish()) {
            connection.removeListener(this);
            listener.onUploadStatus(this, 0);
        }
    }
}
