/*
 * Stand-in for the app's backend server (not to be had): listens with TLS on 127.0.0.1 at the port
 * it is given and speaks the frame format of app.net2.Connection, encoding payloads with the app's
 * own app.io.DataStream. Login, control, heartbeat and cancel frames are handled here, uploads are
 * collected from stream frames, downloads go out as stream frames of maxPayload bytes, and changes of
 * the Store go out as pushes. Application requests are answered by Protocol. All threads are daemons;
 * stop() ends them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.io.DataStream;
import app.io.MessageStream;

public final class StandinServer {
    /**
     * Self-signed RSA key and certificate, made with: keytool -genkeypair -alias standin -keyalg RSA -keysize 2048
     * -validity 36500 -storetype PKCS12 -keystore standin.p12 -storepass standin-pass -dname "CN=127.0.0.1, O=Standin"
     */
    public static final String KEYSTORE = "stubs/server/standin.p12";
    public static final String SEED = "stubs/server/seed.txt";
    private static final char[] PASSWORD = "standin-pass".toCharArray();
    public static final int MAX_PAYLOAD = 4096;
    private static final int ACK = 0x40000000, CHUNK = 0x80000000;

    public final Store store;
    private final Protocol protocol;
    private final int port;
    private ServerSocket serverSocket;
    private X509Certificate certificate;
    private final List<Conn> connections = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService streams = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-streams");
        t.setDaemon(true);
        return t;
    });

    public StandinServer(int port, Store store) {
        this.port = port;
        this.store = store;
        this.protocol = new Protocol(this, store);
        store.listener = protocol;
    }

    /** A server on the given port holding the seed file's state. */
    public static StandinServer seeded(int port) throws IOException {
        Store s = new Store();
        try (InputStream in = new FileInputStream(SEED)) {
            s.load(in);
        }
        return new StandinServer(port, s);
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(KEYSTORE))) {
            ks.load(in, PASSWORD);
        }
        certificate = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        serverSocket = ctx.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        daemon("standin-accept", () -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    connections.add(c);
                    daemon("standin-conn", c);
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Conn c : connections)
            c.close();
        streams.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** DER SubjectPublicKeyInfo of the server certificate: goes to AppSettings.certificateBytes[serverKey]. */
    public byte[] getPublicKeyBytes() {
        return certificate.getPublicKey().getEncoded();
    }

    /** DER of the whole server certificate: goes to AppSettings.certificateChainBytes[serverKey]. */
    public byte[] getCertificateBytes() throws GeneralSecurityException {
        return certificate.getEncoded();
    }

    /** Buy requests (88) for add-on 1 (MoreMail) or 2 (MoreMail Business) are paid when set, refused (233) when not. */
    public void setPaymentAuthorised(int addon, boolean authorised) {
        synchronized (store) {
            store.paymentAuthorised[addon] = authorised;
        }
    }

    /** Cancel requests (89) of a bought add-on go through when set, refused (233) when not. */
    public void setCancelAuthorised(boolean authorised) {
        synchronized (store) {
            store.cancelAuthorised = authorised;
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ----- payload codec over byte arrays

    /** A MessageStream over a byte array (reading) or a growing buffer (writing). */
    public static final class Bytes implements MessageStream {
        private final byte[] data;
        private int pos;
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Bytes(byte[] data) {
            this.data = data;
        }

        @Override
        public void read(byte[] b, int off, int len) throws IOException {
            if (pos + len > data.length)
                throw new EOFException("read beyond payload");
            System.arraycopy(data, pos, b, off, len);
            pos += len;
        }

        @Override
        public int write(byte[] b, int off, int len) {
            out.write(b, off, len);
            return len;
        }

        @Override
        public void close() {
        }

        int remaining() {
            return data.length - pos;
        }
    }

    public static DataStream codec(Bytes b) {
        DataStream ds = new DataStream();
        ds.current = b;
        return ds;
    }

    interface Body {
        void write(DataStream out) throws IOException;
    }

    /** The bytes a body writes through the app's DataStream. */
    static byte[] encode(Body body) throws IOException {
        Bytes b = new Bytes(null);
        body.write(codec(b));
        return b.out.toByteArray();
    }

    // ----- outgoing

    /** Sends a push (ack bit, no chunk bit) with the given code to every logged-in client. */
    void push(int code, byte[] payload) {
        for (Conn c : connections)
            if (c.loggedIn)
                c.send(0, ACK | code, payload);
    }

    /** Streams data[from..] to a client's stream id after a short delay (the client registers its receiver after sending). */
    void stream(Conn c, int streamId, byte[] data, int from) {
        streams.schedule(() -> {
            int[] pos = {Math.max(0, Math.min(from, data.length))};
            try {
                while (data.length - pos[0] > MAX_PAYLOAD) {
                    if (c.cancelled.remove(streamId))
                        return;
                    c.send(0, CHUNK | ACK | 6, encode(ds -> {
                        ds.writeInt(streamId);
                        ds.write(data, pos[0], MAX_PAYLOAD);
                    }));
                    pos[0] += MAX_PAYLOAD;
                }
                c.send(0, CHUNK | ACK | 8, encode(ds -> {
                    ds.writeInt(streamId);
                    ds.writeBytes(data, pos[0], data.length - pos[0]);
                }));
            } catch (IOException e) {
                c.close();
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /** One client connection: reads frames, answers them, and serialises its writes. */
    final class Conn implements Runnable {
        private final Socket socket;
        private OutputStream out;
        volatile boolean loggedIn;
        final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
        private final Map<Integer, String> uploadNames = new HashMap<>();
        private final Map<Integer, ByteArrayOutputStream> uploads = new HashMap<>();

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataStream in = new DataStream();
                in.current = new app.io.SocketTransport(socket, socket.getInputStream(), out);
                while (true) {
                    int length = in.readInt();
                    if (length < 8)
                        throw new IOException("invalid length " + length);
                    int id = in.readInt();
                    int header = in.readInt();
                    byte[] payload = new byte[length - 8];
                    in.readFully(payload, 0, payload.length);
                    frame(id, header, payload);
                }
            } catch (IOException e) {
                // client gone
            } finally {
                close();
            }
        }

        private void frame(int id, int header, byte[] payload) throws IOException {
            int type = header & 0xFFFFFF;
            DataStream in = codec(new Bytes(payload));
            if ((header & (CHUNK | ACK)) == (CHUNK | ACK) && type >= 6 && type <= 10) {
                upload(type, in);
            } else if (type == 1) {
                // the login's payload (device, versions, client type, language) is not kept
                send(id, 2, encode(ds -> {
                    ds.writeBoolean(true);
                    ds.writeInt(65536);
                    ds.writeInt(0);
                    ds.writeInt(-1);
                    ds.writeInt(MAX_PAYLOAD);
                    ds.writeBoolean(false);
                }));
                loggedIn = true;
            } else if (type == 12 && payload.length == 4) {
                cancelled.add(in.readInt());
            } else if (type >= 2 && type <= 5 || type == 13) {
                // subscribe, purge, control and heartbeat frames need no answer
            } else {
                Bytes b = new Bytes(null);
                int status;
                try {
                    status = protocol.handle(this, type, in, codec(b));
                } catch (IOException | RuntimeException e) {
                    status = 200;
                    b.out.reset();
                }
                send(id, status & 0xFFFFFF, b.out.toByteArray());
            }
        }

        private void upload(int type, DataStream in) throws IOException {
            int streamId = in.readInt();
            if (type == 10) {
                uploads.remove(streamId);
                uploadNames.remove(streamId);
                return;
            }
            if (type == 7 || type == 9) {
                uploadNames.put(streamId, in.readString());
                uploads.put(streamId, new ByteArrayOutputStream());
            }
            ByteArrayOutputStream data = uploads.get(streamId);
            if (data == null)
                return;
            byte[] chunk = type >= 8 ? in.readBytes() : new byte[((Bytes) in.current).remaining()];
            if (type < 8)
                in.readFully(chunk, 0, chunk.length);
            data.write(chunk, 0, chunk.length);
            if (type >= 8) {
                uploads.remove(streamId);
                protocol.uploaded(uploadNames.remove(streamId), data.toByteArray());
            }
        }

        synchronized void send(int id, int header, byte[] payload) {
            try {
                out.write(encode(ds -> {
                    ds.writeInt(payload.length + 8);
                    ds.writeInt(id);
                    ds.writeInt(header);
                    ds.write(payload, 0, payload.length);
                }));
                out.flush();
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        void close() {
            loggedIn = false;
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
