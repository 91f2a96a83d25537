/*
 * Keeps one TCP or TLS socket to a server, sends queued requests as framed messages and routes
 * incoming frames to the requests or callbacks they answer. The constructor starts two threads.
 * The sender thread connects and sends with blocking waits while the writer thread only reads.
 * Once a login reply turns sending off, the sender exits and the writer thread both polls for
 * input and sends under a byte-based window. Every new socket first gets a login, queued requests
 * wait for its reply, and a heartbeat goes out after 120 seconds with no request taken. Requests
 * wait in a linked queue ordered by priority plus id, and tracked ones also wait in a table keyed
 * by id until their reply arrives.
 */
package app.net2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.io.DataStream;
import app.io.FrameHeaderCodec;
import app.io.SocketTransport;
import app.network.NetworkChecker;
import app.settings.Logger;

/**
 * TCP connection with request queue, flow control and callbacks
 */
public final class Connection {
    // Socket connection
    private DataStream transport = new DataStream();
    public int statusCode;
    public int serverLimitA;
    private String host;
    private byte[] sslKey;
    private byte[] sslCert;
    private int port;

    // Separate frame streams for reading and writing
    private DataStream inputTransport = new DataStream();
    /**
     * Its current is a BufferStream created on the first send and reused for every later frame, so
     * at most one prepared frame waits in it.
     */
    private DataStream outputTransport = new DataStream();
    /**
     * Set after the first onSession call and never cleared, so the session is reported once per
     * Connection even across reconnects.
     */
    private boolean sessionNotified = false;
    /**
     * Set after a successful login reply and cleared by disconnect, which reports status 101 only
     * when it was set.
     */
    private boolean statusReported = false;
    private Object reportLock = new Object();
    /**
     * Non-null while the sender thread runs; during that time the writer thread only reads.
     */
    private SenderThread senderThread = null;

    private boolean networkReady;
    private Object connectLock;

    // Request queue
    private Request queueHead;
    private Request queueTail;
    private int queueSize;
    public Callback callback;

    private int totalBytesSent;
    private int totalBytesReceived;
    /**
     * loginSent is set when the login payload is written and loginAcked when a successful login
     * reply is parsed; connect resets both for each new socket.
     */
    private boolean loginSent;
    private boolean loginAcked;
    private WriterThread writerThread;

    // Pending request management
    private Hashtable pendingRequests;
    /**
     * Sum of size plus frameOverhead over tracked requests that have been sent and not yet
     * answered; it is compared with maxInFlightBytes only while enabled is false.
     */
    private int inFlightBytes;
    private int maxInFlightBytes;
    /**
     * When true, sendRequest writes frames without any flow-control check; the login reply can
     * switch it off.
     */
    private boolean enabled;
    private boolean shutdown;
    /**
     * Milliseconds the writer thread sleeps after a pass that neither read nor sent; with 0 it
     * neither sleeps nor blocks, and only a negative value lets it block in sendNext.
     */
    private int idleDelayMs;
    private long lastRequestTime;
    private Connection self;
    /**
     * StreamCallbacks keyed by the id that replies of type 6 to 10 carry as the first int of their
     * payload.
     */
    private Hashtable callbacks;
    public int maxPayload;
    private Vector listeners;
    private int frameOverhead;
    /**
     * Shared counter for queued, login and heartbeat ids; it starts at 1 and readMessage never
     * looks up id 0.
     */
    private int nextId;
    private String accountName;
    private int platformId;
    private int buildNumber;
    private String deviceName;
    private String deviceToken;
    public ConnectionListener listener;

    public volatile int inFlightCount;

    /**
     * Both worker threads start from here: setEnabled(true) launches the sender thread and the
     * writer thread follows, so every field must be set before these last two calls.
     */
    public Connection(String host, int port, String accountName, int platformId,
                      int buildNumber, String deviceName, String deviceToken, ConnectionListener listener, Callback callback,
                      byte[] sslCertificate, byte[] sslKey) {
        this.self = this;
        // Must start false so that setEnabled(true) at the end sees an off-to-on change and starts
        // the sender thread.
        this.enabled = false;
        this.pendingRequests = new Hashtable();
        this.inFlightCount = 0;
        this.inFlightBytes = 0;
        this.maxInFlightBytes = 4096;
        this.serverLimitA = -1;
        // Stays -1 until the login reply; dispatchResponse rejects type 6 and 7 payloads while it
        // is negative.
        this.maxPayload = -1;
        this.lastRequestTime = 0;
        this.loginSent = false;
        this.loginAcked = false;
        this.sessionNotified = false;
        this.nextId = 1;
        this.callbacks = new Hashtable();
        this.listeners = new Vector();
        this.statusCode = 0;
        this.reportLock = new Object();
        this.senderThread = null;
        this.transport = new DataStream();
        this.inputTransport = new DataStream();
        this.outputTransport = new DataStream();
        this.queueHead = null;
        this.queueTail = null;
        this.queueSize = 0;
        this.totalBytesSent = 0;
        this.totalBytesReceived = 0;
        this.shutdown = false;
        this.idleDelayMs = 250;
        this.networkReady = true;
        this.connectLock = new Object();
        this.statusCode = 0;
        this.listener = null;

        this.host = host;
        this.port = port;
        this.sslCert = sslCertificate;
        this.sslKey = sslKey;
        this.accountName = accountName;
        this.platformId = platformId;
        this.buildNumber = buildNumber;
        this.deviceName = deviceName;
        this.deviceToken = deviceToken;
        this.listener = listener;
        this.callback = callback;

        setEnabled(true);
        this.writerThread = new WriterThread();
    }

    /**
     * Returns true when the request was not linked in the queue and false after unlinking it. The
     * two checks first throw NullPointerException when the request's links, or the head and tail
     * pointers, are inconsistent.
     */
    private final synchronized boolean removeFromQueue(Request request) {
        boolean hasPrev = request.prev != null || request == this.queueHead;
        boolean hasNext = request.next != null || request == this.queueTail;
        if (hasPrev != hasNext)
            throw new NullPointerException();
        if (((this.queueHead == null) != (this.queueTail == null)) ||
                (this.queueHead == this.queueTail && this.queueHead == request && request.prev != null))
            throw new NullPointerException();

        // The pending entry is dropped in both cases, so a reply for this id will no longer be
        // matched in readMessage.
        this.pendingRequests.remove(new Integer(request.id));

        if (request.prev == null && this.queueHead != request) {
            // Not in the queue
            return true;
        }

        // Unlinking repairs the neighbours, or head and tail at either end, then clears the
        // request's own links so enqueue accepts it again.
        if (request.prev == null) {
            this.queueHead = request.next;
        } else {
            request.prev.next = request.next;
        }
        if (request.next == null) {
            this.queueTail = request.prev;
        } else {
            request.next.prev = request.prev;
        }
        request.prev = null;
        request.next = null;
        this.queueSize--;
        return false;
    }

    /**
     * Establish transport socket
     *
     * @return true on shutdown
     */
    private final boolean connect() {
        // Both worker threads call connect; holding connectLock lets only one open a socket at a
        // time, and the other then finds it installed and returns false.
        synchronized (this.connectLock) {
            for (; ; ) {
                synchronized (this) {
                    if (shutdown) return true;
                    if (this.transport.current != null) return false;
                }
                // Wait until the network is marked ready
                while (!networkReady) {
                    try {
                        // wait releases connectLock, which lets signalReady enter and notify; an
                        // interrupt only repeats the check.
                        connectLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                Socket socket = null;
                try {
                    Logger.d("Connect to: " + host + " " + port);

                    if (sslCert == null && sslKey == null) {
                        Logger.d("Connect normal");
                        socket = new Socket(host, port);
                        socket.setKeepAlive(true);
                    } else {
                        Logger.d("Connect ssl");
                        SSLContext ctx = SSLContext.getInstance("TLS");
                        // No key managers are passed, so sslCert and sslKey only decide that TLS
                        // is used. Server certificates are judged by
                        // NetworkChecker.checkCertificate, and a rejection is logged and rethrown
                        // so the handshake fails.
                        ctx.init(null, new TrustManager[]{
                                new X509TrustManager() {
                                    public X509Certificate[] getAcceptedIssuers() {
                                        Logger.d("Connect getAcceptedIssuers");
                                        return new X509Certificate[0];
                                    }

                                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                        Logger.d("Connect checkClientTrusted " + certs.length + " " + authType);
                                    }

                                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                                        Logger.d("Connect checkServerTrusted " + certs.length + " " + authType);
                                        try {
                                            NetworkChecker.checkCertificate(certs);
                                        } catch (CertificateException e) {
                                            Logger.error("cert", e);
                                            throw e;
                                        }
                                    }
                                }}, null);
                        socket = ctx.getSocketFactory().createSocket(host, port);
                        // The handshake (and the pinning check) runs here, so a rejected
                        // certificate lands in the catch below instead of in the first write.
                        ((javax.net.ssl.SSLSocket) socket).startHandshake();
                    }

                    InputStream in;
                    in = socket.getInputStream();
                    OutputStream out;
                    out = socket.getOutputStream();
                    synchronized (this) {
                        // The socket is installed only if none exists. Resetting both login flags
                        // makes takeRequest send a login before anything else on the new socket.
                        if (this.transport.current == null) {
                            SocketTransport so = new SocketTransport(socket, in, out);
                            this.transport.current = so;
                            this.loginSent = false;
                            this.loginAcked = false;
                            this.notifyAll();
                            return false;
                        }
                    }
                    socket.close();
                    return false;
                } catch (Exception ioe) {
                    // Clearing networkReady makes the next pass wait for signalReady instead of
                    // retrying at once; each failure is reported as status 102.
                    this.networkReady = false;
                    // A connection shut down meanwhile reports nothing; the check above ends it.
                    synchronized (this) {
                        if (shutdown) continue;
                    }
                    if (this.listener != null) {
                        this.listener.onStatus(102);
                    }
                }
            }

        }
    }

    /**
     * Get and mark next request for writing
     *
     * @param wait whether to block until a request is due
     * @return the next request, or null when disconnected or not waiting
     */
    private final synchronized Request takeRequest(boolean wait) {
        // Runs under the connection monitor and loops only while a socket exists, so a wait here
        // ends with null once disconnect clears the transport and notifies.
        Request msgout = null;
        while (this.transport.current != null) {
            // Until the login payload has been written, each call creates a fresh login request
            // that bypasses the queue and takes the next id.
            if (!this.loginSent) {
                this.lastRequestTime = System.currentTimeMillis();
                Request r = new Connection.LoginRequest();
                r.id = this.nextId++;
                this.pendingRequests.put(new Integer(r.id), r);
                return r;
            }
            // Queued requests are held back until the login reply arrives; only heartbeats go out
            // meanwhile.
            if (this.queueSize == 0 || !this.loginAcked) {
                long elapsed = System.currentTimeMillis() - this.lastRequestTime;
                // If the last request was taken 119000 ms ago, waitMax is 1000 and the thread
                // waits 1010 ms unless notified. The next pass then finds 120000 ms exceeded and
                // returns a heartbeat.
                long waitMax = 120000 - elapsed;
                if (waitMax > 0) {
                    if (wait) {
                        try {
                            long TM = waitMax + 10;
                            this.wait(TM);
                        } catch (InterruptedException ie) {
                        }
                    } else {
                        return null;
                    }
                } else {
                    Request l = new Connection.HeartbeatRequest();
                    l.id = this.nextId++;
                    this.pendingRequests.put(new Integer(l.id), l);
                    this.lastRequestTime = System.currentTimeMillis();
                    return l;
                }
            } else {
                // The head holds the smallest priority plus id, as maintained by enqueue.
                msgout = this.queueHead;
                this.queueHead = msgout.next;
                msgout.next = null;
                if (this.queueHead == null) {
                    this.queueTail = null;
                } else {
                    this.queueHead.prev = null;
                }
                this.queueSize--;
                if (!msgout.tracked) {
                    this.pendingRequests.remove(new Integer(msgout.id));
                }
                // State 2 marks a request taken from the queue; sendNext sets 3 after writing it,
                // and readMessage sets 4 to 6 around its reply.
                msgout.state = 2;
                this.lastRequestTime = System.currentTimeMillis();
                return msgout;

            }
        }
        return null;
    }

    /**
     * Handle application-level reply
     *
     */
    private final void dispatchResponse(DataStream target,
                                        int dataLength, int requestType, boolean tracked)
            throws IOException {
        // The callback is chosen by this first payload int, not by the frame's request id.
        int requestId = target.readInt();
        byte[] fileData = null;
        if (requestType == 8 || requestType == 9) {
            fileData = target.readBytes();
        } else if (requestType == 6 || requestType == 7) {
            // Type 6 and 7 payloads are read as exactly maxPayload bytes, the value taken from the
            // login reply.
            int responseLimit = maxPayload;
            if (responseLimit < 0) {
                throw new IOException("invalid payload size");
            }
            fileData = readPayload(target, responseLimit);
        }

        // The payload is consumed before the lock is taken, even when no callback matches, so the
        // lock covers only the lookup and the callback calls.
        synchronized (this) {
            StreamCallback bo = (StreamCallback)
                    this.callbacks.get(new Integer(requestId));
            if (bo == null) {
                // Unknown request id: ignore
                return;
            }
            // Type 10 cancels, and types 8 and 9 deliver data and complete; both unregister the
            // callback. Types 6 and 7 deliver data and keep the callback registered for later
            // frames.
            if (requestType == 10) {
                bo.cancel();
                this.callbacks.remove(new Integer(requestId));
            } else {
                if (requestType == 8 || requestType == 9) {
                    bo.onData(fileData, 0, fileData.length);
                    bo.onComplete();
                    this.callbacks.remove(new Integer(requestId));
                } else {
                    bo.onData(fileData, 0, fileData.length);
                }
            }
        }
    }

    /**
     * Read a payload of the given size in chunks, so that memory grows only
     * with the data actually received within the current frame
     */
    private static byte[] readPayload(DataStream source, int size) throws IOException {
        // For size 10000 this reads 4096, 4096 and then 1808 bytes; for size 0 it reads nothing
        // and returns an empty array.
        int chunkSize = Math.min(size, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            source.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Read next protocol frame and dispatch
     *
     * @param block if true, read even when no data is available yet
     * @return true if a frame was read
     */
    private final boolean readMessage(boolean block) throws IOException {
        // Sync for frame integrity
        synchronized (this.inputTransport) {
            // Return if no data available
            int available = ((SocketTransport) this.transport.current).input.available();
            // Polling callers leave at once when the socket has no buffered bytes; blocking
            // callers wait inside the header read.
            if (available <= 0 && !block) {
                return false;
            }

            // Create or reuse frame reader
            DataStream c = this.inputTransport;
            // The first frame creates the FrameReader, whose constructor reads the header; later
            // frames reuse it. A failed or invalid header read disconnects and throws out of this
            // method, not into the catch below.
            if (c.current == null) {
                c.current = new FrameReader(this.self, this.transport);
            } else ((FrameReader) c.current).readHeader(this.transport);

            // Read basic fields
            this.inputTransport.beginFrame();
            try {
                int requestId = this.inputTransport.readInt();
                int flags = this.inputTransport.readInt();
                // Bit 31 is copied to finalFlag, bit 30 to streamFlag and bit 29 to tracked, and
                // the low 24 bits give the type. For example, 0xC0000008 sets bits 31 and 30 with
                // type 8 and goes to handleMessage.
                boolean isChunk = (flags & 0x80000000) != 0;
                boolean isAck = (flags & 0x40000000) != 0;
                boolean isTracked = (flags & 0x20000000) != 0;
                int requestType = flags & 0xFFFFFF;
                Request request = null;
                // Frames with bit 30 set are not matched against pendingRequests. With bit 31 also
                // set they go to a callback by type; otherwise the listener supplies the request
                // that handles them.
                if (isAck) {
                    if (isChunk) {
                        this.handleMessage(this.inputTransport,
                                requestId, requestType, isTracked);
                    } else {
                        synchronized (this) {
                            if (this.listener != null) {
                                request = this.listener.findRequest(requestType);
                            }
                        }
                    }
                } else {
                    // Each frame without bit 30 lowers inFlightCount. A request found by id
                    // releases its bytes from the window and wakes senders waiting in sendRequest.
                    synchronized (this) {
                        this.inFlightCount--;
                        if (requestId != 0) {
                            request = (Request) this.pendingRequests.remove(
                                    new Integer(requestId));
                        }
                        if (request != null) {
                            this.inFlightBytes -= request.size + this.frameOverhead;
                            this.notifyAll();
                        }
                    }
                }
                // The frame's flags, id and type are copied onto the request before onResponse
                // reads the rest of the frame.
                if (request != null) {
                    request.finalFlag = isChunk;
                    request.streamFlag = isAck;
                    request.tracked = isTracked;
                    request.id = requestId;
                    request.responseCode = requestType;
                    request.state = 4;
                    request.onResponse(this.inputTransport);
                    request.state = 5;
                    request.onComplete();
                    request.state = 6;
                }
            } catch (Exception e) {
                // A handler failure is printed and swallowed, so the frame is still closed below.
                e.printStackTrace();
            }
            // Closing the FrameReader skips any unread bytes, so the next header is read at the
            // right place however much the handler consumed.
            this.inputTransport.current.close();
            return true;
        }
    }


    /**
     * Enqueue cancel request if not already queued
     */
    private final synchronized void queueCancel(int cancelId) {
        Request current = this.queueHead;
        Request next;
        // The scan stops at a queued CancelRequest with the same id, and a new one is enqueued
        // only when none is found.
        while (current != null) {
            next = current.next;
            if (current instanceof CancelRequest) {
                CancelRequest ci = (CancelRequest) current;
                if (ci.cancelId == cancelId) break;
            }
            current = next;
        }
        if (current == null) {
            current = new CancelRequest(cancelId);
            this.enqueue(current);
        }
    }


    /**
     * Write next request to binary stream
     *
     * @param block whether to block until a request can be sent
     * @return true if a frame was sent
     */
    private final boolean sendNext(boolean block) throws IOException {
        try {
            while (true) {
                // Send the frame already prepared, if any
                synchronized (this.outputTransport) {
                    // The buffer is created once and then reused. A frame left in it by a
                    // sendRequest that returned false is retried before any new request is taken.
                    if (this.outputTransport.current == null) {
                        BufferStream os = new BufferStream();
                        this.outputTransport.current = os;
                        this.outputTransport.beginFrame();
                    } else if (((BufferStream) this.outputTransport.current).pendingRequest != null) {
                        return this.sendRequest(block);
                    }
                }

                // Select next request and write to buffer
                Request r = this.takeRequest(block);
                if (r == null) return false;
                int len = this.queueSize;
                if (len <= 50 && this.listener != null) {
                    this.listener.onQueueSize(len);
                }
                synchronized (this.outputTransport) {
                    try {
                        // A request whose prepare, write or afterWrite throws is dropped, and the
                        // loop takes the next one.
                        r.prepare();
                        r.writePayload(this.outputTransport);
                        r.state = 3;
                        r.afterWrite();
                    } catch (Exception e) {
                        // Skip a request that fails to write
                        continue;
                    }

                    ((BufferStream) this.outputTransport.current).pendingRequest = r;
                    // sendRequest may return false under flow control, which leaves the frame
                    // buffered for the next call.
                    return this.sendRequest(block);
                }
            }

        } catch (IOException ioe) {
            // Any IOException from taking or sending drops the connection before it propagates.
            this.disconnect();
            throw ioe;
        }
    }

    /**
     * Turn sending on or off; starts the sender thread when switched on
     */
    private final synchronized void setEnabled(boolean enabled) {
        // The sender thread starts only when sending changes from off to on, so repeated enables
        // do not start extra threads.
        boolean start = !this.enabled && enabled;
        this.enabled = enabled;
        if (start) {
            this.senderThread = new SenderThread();
        }
    }


    /**
     * Send the prepared frame to the server
     *
     * @param block whether to wait for in-flight capacity
     * @return true if the frame was sent
     */
    private final boolean sendRequest(boolean block) throws IOException {
        // The request's size is read from the buffer after writeTo and before close resets its
        // length.
        Request currentRequest = ((BufferStream) this.outputTransport.current).pendingRequest;

        // Flow control applies only while enabled is false: blocking callers wait on the monitor
        // and polling callers return false. With enabled true, the frame is written at once.
        if (block && !this.enabled) {
            synchronized (this) {
                // Wait for buffer capacity
                while (true) {
                    int currInflight = this.inFlightBytes;
                    int currPayload = ((BufferStream) this.outputTransport.current).length;

                    // With a window of 4096, an overhead of 16 and 4000 bytes in flight, a
                    // 100-byte frame needs 4116 and waits. With nothing in flight, a frame goes
                    // through however large it is.
                    if (currInflight + currPayload + this.frameOverhead <= this.maxInFlightBytes ||
                            currInflight == 0) {
                        break;
                    }
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (!this.enabled) {
            int cl = this.inFlightBytes;
            BufferStream buff = (BufferStream) this.outputTransport.current;
            int curSize = buff.length;
            // Returning false keeps pendingRequest set, so sendNext retries this frame first.
            if (curSize + cl + this.frameOverhead >
                    this.maxInFlightBytes && cl != 0) return false;
        }
        ((BufferStream) this.outputTransport.current).writeTo(
                this.transport, currentRequest.id,
                FrameHeaderCodec.encode(currentRequest.type, currentRequest.finalFlag,
                        currentRequest.streamFlag, currentRequest.tracked));

        // Track bytes/request for flow control
        currentRequest.size = ((BufferStream) this.outputTransport.current).length;
        // Only tracked requests enlarge the window usage; readMessage subtracts size plus
        // frameOverhead when the reply is matched.
        if (currentRequest.tracked) {
            this.inFlightCount++;
            this.inFlightBytes += currentRequest.size + this.frameOverhead;
        }

        // Reset frame buffer
        this.outputTransport.current.close();

        return true;
    }

    /**
     * Cancel
     */
    public final synchronized void cancel(int cancelId) {
        // Only an id that is still registered is cancelled: its callback is removed and told of
        // the local cancel, then a CancelRequest is queued unless one for that id already is.
        StreamCallback bo = (StreamCallback) this.callbacks.remove(new Integer(cancelId));
        if (bo == null) return;
        bo.onLocalCancel();
        this.queueCancel(cancelId);
    }


    /**
     * Notify connection event callback
     */
    public final void fireCallback() {
        if (this.callback != null) {
            this.callback.onEvent();
        }
    }


    /**
     * Disconnect.
     */
    public final void disconnect() {
        // Transfer counts of the closing socket are added to the running totals before the socket
        // is dropped.
        synchronized (this) {
            this.totalBytesSent += this.transport.current != null ?
                    ((SocketTransport) this.transport.current).bytesSent : 0;
            this.totalBytesReceived += this.transport.current != null ?
                    ((SocketTransport) this.transport.current).bytesReceived : 0;
            // Resetting pending requests and the window, then calling notifyAll, wakes threads
            // waiting in takeRequest or sendRequest so they see the new state.
            this.pendingRequests = new Hashtable();
            this.inFlightCount = 0;
            this.inFlightBytes = 0;
            this.notifyAll();
        }

        ConnectionListener listener = this.listener;
        if (listener != null) {
            boolean reported;
            // Reading and clearing the flag under reportLock lets only one of several disconnect
            // calls report status 101.
            synchronized (this.reportLock) {
                reported = this.statusReported;
                this.statusReported = false;
            }
            // Report only once per established session
            if (reported) {
                listener.onStatus(101);
            }
        }

        synchronized (this) {
            // Signal close to all listeners
            Enumeration e = this.listeners.elements();
            while (e.hasMoreElements()) {
                BigObjectUploader wo = (BigObjectUploader) e.nextElement();
                // Every uploader fails and every callback errors with code 3, then both
                // collections are replaced by empty ones.
                wo.fail(3);
            }
            this.listeners = new Vector();
            e = this.callbacks.elements();
            while (e.hasMoreElements()) {
                StreamCallback bo = (StreamCallback) e.nextElement();
                bo.onError(3);
            }
            this.callbacks = new Hashtable();
            try {
                this.transport.current.close();
            } catch (Exception ioe) {
            }
            // A null transport is what makes connect open a new socket on its next pass.
            this.transport.current = null;
        }
    }


    /**
     * Remove listening uploader from connection
     */
    public final synchronized void removeListener(BigObjectUploader uploader) {
        this.listeners.removeElement(uploader);
    }


    /**
     * Insert request into the queue by priority
     *
     * @param request
     * @return res, 0 ok, 1 queue full, 2 already queued
     */
    public final synchronized int enqueue(Request request) {
        // Code 2 means the request is still linked or is the head or tail; a request unlinked by
        // takeRequest or removeFromQueue can be queued again.
        if ((request.next != null || request.prev != null) ||
                this.queueHead == request ||
                this.queueTail == request) return 2;
        // Queue full?
        if (request.queueLimit < this.queueSize) {
            // With queueLimit 5, a request joins a queue of 5 and makes it 6, but it is refused
            // once the queue holds 6.
            return 1;
        }

        // Each enqueue assigns a fresh id, so a request queued again gets a new id and a new
        // position.
        request.id = this.nextId++;
        if (request.tracked) {
            this.pendingRequests.put(new Integer(request.id), request);
        }
        this.queueSize++;  // No. elements in queue

        // Insert request into position by priority
        if (this.queueHead == null && this.queueTail == null) {
            this.queueHead = request;
            this.queueTail = request;
            request.prev = null;
            request.next = null;
        } else if (this.queueHead != null && this.queueTail != null) {
            // Example: the queue holds A (priority 30, id 5, key 35) and then B (priority 90, id
            // 6, key 96). A new C with priority 50 and id 7 has key 57, so the walk passes B,
            // stops at A and gives A, C, B. The head holds the smallest key and is sent first.
            Request r = this.queueTail;
            // Walks back from the tail while priority plus id is larger than the new request's.
            // Since ids grow, older requests gain rank over time, and equal keys keep arrival
            // order.
            while (r != null && r.priority + r.id >
                    request.priority + request.id) {
                r = r.prev;
            }
            request.prev = r;
            request.next = r == null ? this.queueHead : r.next;
            if (request.next == null) {
                this.queueTail = request;
            } else {
                request.next.prev = request;
            }
            if (r == null) {
                this.queueHead = request;
            } else {
                r.next = request;
            }
        } else this.purgeStale();
        request.state = 1;  // queued
        this.notifyAll();
        return 0;
    }


    /**
     * Disconnect and stop writer thread.
     */
    public void shutdown() {
        synchronized (this) {
            // The flag makes connect return true, which ends the sender thread's loop and the
            // writer thread's run when each next reaches connect.
            this.shutdown = true;
        }
        this.disconnect();

    }


    // ------- Connect queue

    /**
     * Mark network available
     */
    public final void signalReady() {
        synchronized (this.connectLock) {
            this.networkReady = true;
            // Waiters are notified only while no socket is installed.
            if (this.transport.current == null) {
                this.connectLock.notifyAll();
            }
        }
    }


    /**
     * Associate request id with callback for lifetime.
     */
    public final synchronized void registerCallback(
            StreamCallback callback, int requestId) {
        // The id is matched against the first int of type 6 to 10 payloads; registering the same
        // id again replaces the earlier callback.
        this.callbacks.put(new Integer(requestId), callback);
    }


    /**
     * Register listening uploader to be notified either way
     */
    public final synchronized void addListener(BigObjectUploader listener) {
        this.listeners.addElement(listener);
    }


    /**
     * Remove pending requests that have neither final nor stream flag
     * from the queue and queue a purge request if needed
     */
    public final synchronized void purgeStale() {
        // Drops every pending request that has neither streamFlag nor finalFlag from the table and
        // from the queue. If any of them was no longer queued, a type 3 ControlRequest is queued.
        Enumeration req = this.pendingRequests.elements();
        boolean removed = false;
        while (req.hasMoreElements()) {
            Request r = (Request) req.nextElement();
            // removeFromQueue returns true for a request that was not queued, and once removed is
            // true it stays true.
            if ((!r.streamFlag) && (!r.finalFlag) &&
                    (this.removeFromQueue(r) || removed)) {
                removed = true;
            }
        }
        if (removed) {
            this.enqueue(new ControlRequest(3, 0));
        }
    }


    /**
     * Handle single frame of data
     *
     * @param source    transport
     * @param requestId
     * @param requestType
     * @param tracked    if tracked
     */
    private final void handleMessage(DataStream source,
                                     int requestId, int requestType, boolean tracked)
            throws IOException {
        // Types other than 6 to 10 are not read here; the FrameReader close in readMessage skips
        // their bytes.
        switch (requestType) {
            case 9:
            case 8:
            case 10:
            case 7:
            case 6:
                this.dispatchResponse(source, requestId, requestType, tracked);
                break;
        }
    }

    /**
     * Queue a subscription.
     *
     * @return 0 queued, 1 queue full, 2 already queued, 3 bad priority, 4 bad queue limit
     */
    public final int subscribe(int callbackId, String topic, int priority, int queueLimit) {
        // Priorities outside 1 to 50 get code 3 and queue limits above 50 get code 4 before
        // anything is queued; other codes come from enqueue.
        if (priority > 50 || priority < 1) {
            return 3;
        }
        if (queueLimit > 50) {
            return 4;
        }
        TopicRequest update = new TopicRequest(callbackId, topic, priority, queueLimit);
        return this.self.enqueue(update);
    }

    /**
     * Subscription request
     *
     */
    final class TopicRequest extends Request {
        private String topic;
        private int requestId;

        public TopicRequest(int id, String query, int priority, int queueLimit) {
            this.priority = priority;
            this.queueLimit = queueLimit;
            this.topic = query;
            this.requestId = id;
            this.type = 2;
            this.finalFlag = true;
            this.tracked = false;
        }

        @Override
        public final void writePayload(DataStream dataStream) throws IOException {
            // The payload is the callback id followed by the topic string.
            dataStream.writeInt(this.requestId);
            dataStream.writeString(this.topic);
        }

        @Override
        public final void onResponse(DataStream target) {
            // A reply type other than 2 drops the connection.
            if (this.responseCode != 2) {
                disconnect();
            }
        }

    }

    public interface Callback {
        void onEvent();
    }

    /**
     * Login request, sends account and device data
     *
     */
    final class LoginRequest extends Request {
        public LoginRequest() {
            this.type = 1;
            this.finalFlag = true;
        }

        @Override
        public final void writePayload(DataStream target)
                throws IOException {
            // Field order is fixed: account, two zero ints, platform, build, device name and
            // device token.
            target.writeString(accountName);
            target.writeInt(0);

            target.writeInt(0);

            target.writeInt(platformId);
            target.writeInt(buildNumber);
            target.writeString(deviceName);
            target.writeString(deviceToken);
            // Set while the payload is written, before the frame is sent, so takeRequest stops
            // creating login requests from its next call on.
            loginSent = true;
        }

        @Override
        public final void onResponse(DataStream source)
                throws IOException {
            if (this.responseCode != 2) {
                disconnect();
                return;
            }
            // The reply is read in this order: send mode, window size, frame overhead,
            // serverLimitA, maxPayload and an optional session block. A false send mode stops the
            // sender thread after its current pass, which leaves all sending to the writer thread.
            setEnabled(source.readBoolean());
            maxInFlightBytes = source.readInt();
            frameOverhead = source.readInt();
            serverLimitA = source.readInt();
            maxPayload = source.readInt();
            boolean hasSession = source.readBoolean();
            if (hasSession) {
                int sessionId = source.readInt();
                int sessionState = source.readInt();
                String sessionGuid = source.readString();
                String expiryData = source.readString();
                boolean hasDeviceSecret = source.readBoolean();
                ConnectionListener wl = Connection.this.listener;
                // Session fields are always read, but they are passed on only the first time in
                // this Connection's life.
                if (!Connection.this.sessionNotified && wl != null) {
                    wl.onSession(
                            sessionId, sessionState, sessionGuid, expiryData,
                            hasDeviceSecret);
                    Connection.this.sessionNotified = true;
                }
            }
            // Setting loginAcked under the monitor and notifying lets a waiting takeRequest start
            // on the queue.
            synchronized (self) {
                loginAcked = true;
                self.notifyAll();
            }
            ConnectionListener listener = Connection.this.self.listener;
            // Status 103 marks a completed login and arms the single 101 report in disconnect.
            if (listener != null) {
                listener.onStatus(103);
                synchronized (reportLock) {
                    Connection.this.statusReported = true;
                }
            }
        }
    }

    /**
     * Thread that reads responses and writes requests
     *
     */
    final class WriterThread implements Runnable {
        Thread thread;

        public WriterThread() {
            this.thread = new Thread(this);
            this.thread.start();
        }

        @Override
        public final void run() {
            fireCallback();
            while (true) {
                try {
                    // Ensure connection is established
                    if (connect()) return;  // true on shutdown

                    // Only read while the sender thread is active
                    if (senderThread != null) {
                        // While the sender thread runs, this thread only reads, blocking on the
                        // next frame header.
                        readMessage(true);
                        continue;
                    }
                    // Without the sender thread it polls: a read that finds no data returns false
                    // at once, and then one send is tried.
                    boolean waitable = readMessage(false);

                    boolean idle = !waitable;
                    boolean inProgress = Connection.this.inFlightBytes != 0;
                    // Block only when idle, nothing in flight and no idle delay
                    boolean block = idle && !inProgress && idleDelayMs < 0;
                    // With block false, sendNext waits neither for a request nor for window space;
                    // a full window leaves the frame buffered.
                    boolean wrote = sendNext(block);
                    int delayMs = Connection.this.idleDelayMs;
                    // The thread sleeps idleDelayMs only after a pass that neither read nor sent
                    // anything.
                    if (waitable || wrote || delayMs <= 0) continue;
                    // Nothing read or written -> sleep
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Thread that connects and sends requests while enabled
     *
     */
    final class SenderThread implements Runnable {
        public SenderThread() {
            new Thread(this).start();
        }

        @Override
        public final void run() {
            fireCallback();
            // Runs while enabled
            while (enabled) {
                try {
                    // connect returns true only after shutdown. Otherwise each pass sends at most
                    // one frame, waiting for work and ignoring the window while enabled is true.
                    if (connect()) break;  // if shutdown
                    sendNext(true);  // send queued requests
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
            // Clearing the field after the loop ends lets the writer thread take over sending.
            senderThread = null;
        }
    }

    /**
     * Heartbeat request sent when the connection has been idle
     *
     */
    final class HeartbeatRequest extends Request {
        public HeartbeatRequest() {
            this.type = 13;
            this.finalFlag = true;
        }

        @Override
        public final void writePayload(DataStream target)
                throws IOException {
            target.writeInt(10101);
        }


    }

    static final class ControlRequest extends Request {
        private int argument;

        public ControlRequest(int operation, int arg) {
            this.queueLimit = 100;
            this.type = operation;
            this.argument = arg;
            this.priority = 30;
            this.finalFlag = true;
            this.tracked = false;
        }

        @Override
        public final void writePayload(DataStream dataStream) throws IOException {
            // Type 3 has no payload and types 4 and 5 carry the argument. Any other type throws,
            // which makes sendNext drop the request.
            if (this.type == 3) {
                // no payload
            } else if (this.type == 5 || this.type == 4) {
                dataStream.writeInt(this.argument);
            } else throw new IOException("unexpected reqtype");
        }
    }

    /**
     * Request to cancel data on server side
     *
     */
    static final class CancelRequest extends Request {
        private int cancelId;

        public CancelRequest(int cancelId) {
            // Priority 90 adds a large offset to the queue key, so this request sorts behind
            // lower-priority requests queued around the same time.
            this.priority = 90;
            this.queueLimit = 90;
            this.type = 12;
            this.finalFlag = true;
            this.tracked = false;
            this.cancelId = cancelId;
        }

        @Override
        public final void writePayload(DataStream target) throws IOException {
            target.writeInt(this.cancelId);
        }
    }
}
