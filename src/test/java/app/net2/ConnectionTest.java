/*
 * Runs the app's connection against a ServerSocket that plays the server frame by frame. setUp
 * saves the AppSettings fields it changes, points the app at the loopback port with no pins and
 * restarts the connection. It then completes a login, so each test begins with a logged-in client
 * whose init has already been read. tearDown stops the connection and puts the settings back.
 * readFrame and send speak the framing from the server's side, awaitFrame skips unwanted frames,
 * and waitFor polls state the app updates asynchronously. The tests cover reply routing by id, a
 * push, downloads and cancels, reconnects and a refused certificate.
 */
package app.net2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.asynctask.DownloadTask;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.ImageData;
import app.io.DataStream;
import app.io.FrameHeaderCodec;
import app.io.SocketTransport;
import app.request.AccountListRequest;
import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

/**
 * MailApp's connection against a test server on 127.0.0.1 (plain TCP: no pinned certificate),
 * whose frames are built and parsed with the app's own DataStream, BufferStream and
 * FrameHeaderCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Sent to the client in the login reply and used as the size of a full download chunk; an
     * attachment of MAX_PAYLOAD + 100 = 4196 bytes arrives as one chunk of 4096 bytes and a last
     * one of 100.
     */
    private static final int MAX_PAYLOAD = 4096;
    // Header flags of server frames; a reply's header is just its status
    private static final int STREAM = FrameHeaderCodec.encode(0, true, true, false);
    /**
     * The frame type is ORed into these words, as in STREAM | 8 and PUSH | 58.
     */
    private static final int PUSH = FrameHeaderCodec.encode(0, false, true, false);

    private ServerSocket server;
    private DataStream peer;
    /**
     * These are global settings changed in setUp, kept so tearDown can restore them for later
     * tests.
     */
    private String savedUrl;
    private int savedPort;
    private byte[] savedKey;
    private byte[] savedCert;
    private long savedSyncTime;

    interface Body {
        /**
         * Lets each send call build its body in a lambda that may throw IOException, which a plain
         * Consumer would not allow.
         */
        void write(DataStream ds) throws IOException;
    }

    /**
     * Holds one frame from the client: its request id, its type with the high bits masked off, and
     * its payload wrapped as a separate stream.
     */
    static final class Frame {
        int id;
        int type;
        DataStream body;
    }

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept and reads wait at most 10 s, so a client that never connects or never sends fails
        // the test instead of hanging it.
        server.setSoTimeout(10000);
        savedUrl = AppSettings.serverUrl;
        savedPort = AppSettings.serverPort;
        savedKey = AppSettings.certificateBytes[AppSettings.serverKey];
        savedCert = AppSettings.certificateChainBytes[AppSettings.serverKey];
        savedSyncTime = AppSettings.lastSyncTime;
        AppSettings.serverUrl = "127.0.0.1";
        AppSettings.serverPort = server.getLocalPort();
        // These are set before restartNetIo so that the new connection picks them up.
        AppSettings.certificateBytes[AppSettings.serverKey] = null;
        AppSettings.certificateChainBytes[AppSettings.serverKey] = null;
        MailApp.restartNetIo();
        // Blocks until the client has connected, logged in and sent its init, so each test starts
        // with those frames already consumed.
        acceptAndLogin();
    }

    @After
    public void tearDown() throws Exception {
        MailApp.stopNetIo(0);
        server.close();
        AppSettings.serverUrl = savedUrl;
        AppSettings.serverPort = savedPort;
        AppSettings.certificateBytes[AppSettings.serverKey] = savedKey;
        AppSettings.certificateChainBytes[AppSettings.serverKey] = savedCert;
        AppSettings.lastSyncTime = savedSyncTime;
    }

    /** Accepts the client's socket, checks its login frame and acknowledges it. */
    private void acceptAndLogin() throws IOException {
        Socket s = server.accept();
        s.setSoTimeout(10000);
        peer = new DataStream();
        peer.current = new SocketTransport(s, s.getInputStream(), s.getOutputStream());
        // Each assert reads the next field, so the order of these checks is the order of the
        // login's fields.
        Frame login = readFrame();
        assertEquals(1, login.type);
        assertEquals(AppSettings.deviceInfo, login.body.readString());
        assertEquals(0, login.body.readInt());
        assertEquals(0, login.body.readInt());
        assertEquals(AppSettings.majorVersion, login.body.readInt());
        assertEquals(AppSettings.minorVersion, login.body.readInt());
        assertEquals(AppSettings.clientType, login.body.readString());
        assertEquals(AppSettings.language, login.body.readString());
        // The reply goes out under the login's id with header 2; its fields are written in the
        // order the client reads them, with MAX_PAYLOAD as the fifth.
        send(login.id, 2, ds -> {
            ds.writeBoolean(true);
            ds.writeInt(65536);
            ds.writeInt(0);
            ds.writeInt(-1);
            ds.writeInt(MAX_PAYLOAD);
            ds.writeBoolean(false);
        });
        // The acknowledged login (status 103) makes the client send its InitRequest
        awaitFrame(136);
    }

    private Frame readFrame() throws IOException {
        Frame f = new Frame();
        // A frame is a length int, then id and type ints, then length - 8 payload bytes; a length
        // of 20 therefore carries 12 payload bytes.
        int length = peer.readInt();
        f.id = peer.readInt();
        // Bits above the low 24 are dropped, so 0x01000088 gives type 0x88 = 136.
        f.type = peer.readInt() & 0xFFFFFF;
        byte[] payload = new byte[length - 8];
        // The payload is read fully here, so its fields can be parsed later without touching the
        // socket, and a short stream fails at once.
        peer.readFully(payload, 0, payload.length);
        f.body = new DataStream();
        f.body.current = new SocketTransport(null, new ByteArrayInputStream(payload), null);
        return f;
    }

    // Heartbeats and the requests the app sends on its own are passed over
    private Frame awaitFrame(int type) throws IOException {
        // Loops until the type matches; if it never comes, the 10 s socket timeout ends the read
        // with an exception.
        while (true) {
            Frame f = readFrame();
            if (f.type == type)
                return f;
        }
    }

    private void send(int id, int header, Body body) throws IOException {
        // The body is built in memory first, so its length is known when writeTo frames it under
        // the given id and header.
        BufferStream buffer = new BufferStream();
        DataStream ds = new DataStream();
        ds.current = buffer;
        body.write(ds);
        buffer.writeTo(peer, id, header);
    }

    private static void waitFor(String what, BooleanSupplier condition)
            throws InterruptedException {
        // Polls every 25 ms up to 200 times, about 5 s, then asserts once more so the failure
        // names what was awaited.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(25);
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void replyReachesItsRequestByIdPastFramesForUnknownIds() throws Exception {
        MailApp.sendRequest(new AccountListRequest());
        // The request is read back to learn its id, which the replies below are matched against.
        Frame request = awaitFrame(119);

        // A reply for an id nobody waits for, and stream data for an unregistered stream id
        send(request.id + 1000, 100, ds -> {
            ds.writeString("stray");
            ds.writeInt(1);
        });
        // Stream data for stream 9999, which no download registered; its 300 bytes must be passed
        // over without breaking the frames that follow.
        send(0, STREAM | 8, ds -> {
            ds.writeInt(9999);
            ds.writeBytes(new byte[300], 0, 300);
        });
        // The real reply, with fields in the order the client reads them: one account with id 77,
        // whose name and email are checked below.
        send(request.id, 100, ds -> {
            ds.writeString("ok");
            ds.writeInt(1);
            ds.writeLong(77L);
            ds.writeString("Work");
            ds.writeString("work@example.org");
            ds.writeInt(0);
            ds.writeInt(0);
            ds.writeInt(0);
            ds.writeInt(1);
            ds.writeBoolean(true);
            ds.writeInt(0);
            ds.writeString("provider");
            ds.writeBoolean(false);
        });

        // The reply is handled asynchronously, so the test polls until account 77 appears.
        waitFor("account stored", () -> MailApp.getMailController().getAccount(77L) != null);
        ImageData account = MailApp.getMailController().getAccount(77L);
        assertEquals("Work", account.name);
        assertEquals("work@example.org", account.email);
    }

    @Test
    public void syncAccountsPushMakesTheServiceAskForTheAccountList() throws Exception {
        ServiceController<MailService> service = Robolectric.buildService(MailService.class).create().startCommand(0, 1);
        try {
            // An empty push with id 0 and type 58; the test expects the service to react by
            // sending an account list request, type 119.
            send(0, PUSH | 58, ds -> {
            });
            awaitFrame(119);
        } finally {
            // Destroyed in finally so the service does not outlive a failed test.
            service.destroy();
        }
    }

    /**
     * Collects download callbacks as strings in a blocking queue, so a test can wait for the next
     * one with a timeout; start and progress are not recorded.
     */
    static final class Events implements DownloadTask.DownloadListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void onStart(int attachmentId) {
        }

        public void onProgress(int progress) {
        }

        public void onError(int error) {
            events.add("error");
        }

        public void onFinish(int attachmentId) {
            events.add("finish " + attachmentId);
        }

        public void onCancel(int attachmentId) {
            events.add("cancel " + attachmentId);
        }
    }

    private DownloadTask startDownload(Attachment2 att, Events events) {
        // The 5 and 4711L are the first values acceptDownload expects in the request body, and 5
        // also picks the directory used by getAttachmentPath.
        DownloadTask task = new DownloadTask(5, 4711L, att, events, false);
        task.execute();
        return task;
    }

    private static Attachment2 attachment(int id, String name) {
        Attachment2 att = new Attachment2();
        att.id = id;
        // The index is expected as the third field of the download request, and the size needs one
        // full chunk plus 100 bytes.
        att.index = 2;
        att.fileName = name;
        att.size = MAX_PAYLOAD + 100;
        return att;
    }

    /** Reads the download request and answers it with status 100; returns its stream id. */
    private int acceptDownload() throws IOException {
        // Fields are read in request order: 4711, 5, the index 2, then the stream id the client
        // chose for the data frames.
        Frame request = awaitFrame(112);
        assertEquals(4711L, request.body.readLong());
        assertEquals(5, request.body.readInt());
        assertEquals(2, request.body.readInt());
        int streamId = request.body.readInt();
        // An empty reply with status 100 under the request's id accepts the download.
        send(request.id, 100, ds -> {
        });
        return streamId;
    }

    @Test
    public void downloadArrivesInChunksIntoTheAttachmentFile() throws Exception {
        Events events = new Events();
        startDownload(attachment(31, "report.bin"), events);
        int streamId = acceptDownload();

        byte[] data = new byte[MAX_PAYLOAD + 100];
        // A repeating byte pattern, so a lost, doubled or reordered chunk shows up in the file
        // comparison.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        // The first chunk goes out as type 6 and fills MAX_PAYLOAD; the last 100 bytes go out as
        // type 8, after which the task is expected to report finish.
        send(0, STREAM | 6, ds -> {
            ds.writeInt(streamId);
            ds.write(data, 0, MAX_PAYLOAD);
        });
        send(0, STREAM | 8, ds -> {
            ds.writeInt(streamId);
            ds.writeBytes(data, MAX_PAYLOAD, 100);
        });

        // poll returns null after 5 s without an event, which fails the equality.
        assertEquals("finish 31", events.events.poll(5, TimeUnit.SECONDS));
        File file = new File(BusinessLogic.getAttachmentPath(5, "report.bin"));
        // All 4196 bytes must be in the file, in order.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelledDownloadSendsCancelFrameAndDropsPartialFile() throws Exception {
        Events events = new Events();
        DownloadTask task = startDownload(attachment(32, "partial.bin"), events);
        int streamId = acceptDownload();
        send(0, STREAM | 6, ds -> {
            ds.writeInt(streamId);
            ds.write(new byte[MAX_PAYLOAD], 0, MAX_PAYLOAD);
        });
        File file = new File(BusinessLogic.getAttachmentPath(5, "partial.bin"));
        // Waiting until the first chunk is on disk makes the cancel fall in the middle of the
        // download.
        waitFor("first chunk written", () -> file.length() == MAX_PAYLOAD);

        task.cancelDownload();

        // The cancel frame, type 12, must carry the stream id as its first field.
        Frame cancel = awaitFrame(12);
        assertEquals(streamId, cancel.body.readInt());
        assertEquals("cancel 32", events.events.poll(5, TimeUnit.SECONDS));
        // After the cancel, the partial file must be gone.
        assertFalse(file.exists());
    }

    @Test
    public void droppedConnectionLogsInAgainAndRestartReplacesIt() throws Exception {
        // A drop shortly after a sync keeps the connection, which reconnects and logs in again
        AppSettings.lastSyncTime = System.currentTimeMillis();
        // Closing the test's end of the socket drops the connection from the server's side.
        peer.current.close();
        acceptAndLogin();
        // This is the connection after the reconnect, compared below with the one that
        // restartNetIo creates.
        Connection first = MailApp.netIo;

        // The app's restart (after a request timeout or APP_SERVERRECONNECT) closes that socket
        // and opens a new one
        DataStream old = peer;
        MailApp.restartNetIo();
        acceptAndLogin();
        assertNotNull(MailApp.netIo);
        assertNotSame(first, MailApp.netIo);
        try {
            // Reads until the old socket ends; EOFException or SocketException means the client
            // closed it, while a socket left open ends in SocketTimeoutException, which is not
            // caught and fails the test.
            while (true)
                old.readInt();
        } catch (EOFException | SocketException closed) {
        }
    }

    @Test
    public void rejectedServerCertificateWaitsForTheNextAttempt() throws Exception {
        char[] password = "standin-pass".toCharArray();
        // The PKCS12 store gives the TLS server its key and certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the nulls select the default trust managers and random
        // source.
        tls.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket tlsServer = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // This and the pins below are restored in tearDown.
            AppSettings.serverPort = tlsServer.getLocalPort();
            // Pins that are not this server's certificate
            AppSettings.certificateBytes[AppSettings.serverKey] = new byte[] { 0 };
            AppSettings.certificateChainBytes[AppSettings.serverKey] = new byte[] { 0 };
            // Restarting makes the client connect to the TLS port with pins that do not match.
            MailApp.restartNetIo();

            tlsServer.setSoTimeout(10000);
            handshake(tlsServer);
            // The refusal is a failed connect (status 102): no new socket at once
            tlsServer.setSoTimeout(1500);
            try {
                handshake(tlsServer);
                throw new AssertionError("reconnected at once after the certificate was refused");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /**
     * Accepts one client, runs the handshake and reads one byte; the client's refusal surfaces as
     * an IOException and is ignored, while an accept timeout is rethrown so the caller can tell
     * that no client came.
     */
    private static void handshake(SSLServerSocket tlsServer) throws IOException {
        try (SSLSocket s = (SSLSocket) tlsServer.accept()) {
            s.startHandshake();
            s.getInputStream().read();
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException refused) {
        }
    }
}
