/*
 * Stand-in for the carrier's sign-in service (not to be had): an HTTPS server on 127.0.0.1 that
 * answers every GET as that service answers a SIM-authenticated device, with the response headers
 * app.asynctask.AuthTask reads: mm_j2me_conurl (the mail server, socket://host:port), mm_j2me_iid
 * (the installation id) and mm_j2me_roaming. A device the service does not know (no installation
 * id set) gets 403. Its certificate (auth.p12, made with keytool -genkeypair -alias auth -keyalg RSA
 * -keysize 2048 -validity 36500 -storetype PKCS12 -keystore auth.p12 -storepass standin-pass
 * -dname "CN=127.0.0.1, O=Standin Auth" -ext san=ip:127.0.0.1) must be trusted by the platform, as a
 * real service's certificate is: a test names auth.p12 as the javax.net.ssl trust store.
 */
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class AuthStandin {
    public static final String KEYSTORE = "stubs/server/auth.p12";
    public static final String PASSWORD = "standin-pass";

    /** What the service tells the device: mail server host and port, installation id, roaming. */
    public volatile String serverHost = "127.0.0.1", installationId;
    public volatile int serverPort;
    public volatile boolean roaming;
    private final int port;
    private HttpsServer server;

    public AuthStandin(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", exchange -> {
            String id = installationId;
            if (id == null) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                exchange.getResponseHeaders().add("mm_j2me_conurl", "socket://" + serverHost + ":" + serverPort);
                exchange.getResponseHeaders().add("mm_j2me_iid", id);
                exchange.getResponseHeaders().add("mm_j2me_roaming", String.valueOf(roaming));
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The URL the app's authUrl setting names for this service. */
    public String url() {
        return "https://127.0.0.1:" + port + "/auth";
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
    }
}
