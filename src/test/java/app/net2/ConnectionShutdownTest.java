/*
 * Starts a Connection against a loopback ServerSocket that accepts the socket but never answers.
 * The connection is shut down while its connect waits, and then the socket is closed so that the
 * connect fails. The listener stores every status in a CopyOnWriteArrayList, because statuses may
 * be added after the test thread has moved on. After a 500 ms pause, status 102 must not appear.
 */
package app.net2;

import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An old connection, shut down while its connect is still under way, does not report the app offline. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionShutdownTest {
    @Test
    public void aConnectFailingAfterShutdownIsNotReported() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        ConnectionListener listener = new ConnectionListener() {
            public void onStatus(int statusCode) { statuses.add(statusCode); }
            public void onSession(int sessionId, int state, String sessionGuid, String expiryData, boolean hasDeviceSecret) { }
            public void onRequestComplete(BigObjectUploader uploader, int errorId) { }
            public void onQueueSize(int queueSize) { }
            public Request findRequest(int requestType) { return null; }
        };
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Connection connection = new Connection("127.0.0.1", server.getLocalPort(), "device", 1, 1, "client", "en",
                    listener, null, new byte[1], new byte[1]);
            // the TLS handshake now waits for the server's answer
            Socket accepted = server.accept();
            connection.shutdown();
            accepted.close();
            // Gives a failing connect time to report, if it would, before the list is checked.
            Thread.sleep(500);
        }
        // The list is passed as the failure message, so a failing run shows every status seen.
        assertFalse(statuses.toString(), statuses.contains(102));
    }
}
