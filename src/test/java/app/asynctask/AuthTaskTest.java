package app.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.settings.AppSettings;
import at.meldalin.mobilemail.activities.Splashscreen;
import server.AuthStandin;
import testsupport.Standin;

/**
 * With an auth URL and no installation id the start signs in at the carrier's service.
 * The host's own TLS (not Conscrypt, which keeps the first default trust it builds for the whole
 * JVM) takes the service's certificate from the javax.net.ssl trust store this test names.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthTaskTest {
    @Rule
    public Standin standin = Standin.seeded();

    private final AuthStandin auth = new AuthStandin(AppSettings.serverPort + 1);
    private final String[] trust = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
    /**
     * Each property's value from before the test; null where it was unset.
     */
    private final String[] saved = new String[trust.length];

    @After
    public void restore() {
        auth.stop();
        AppSettings.authUrl = null;
        // Null means the property was unset before, so it is cleared; System.setProperty refuses a
        // null value.
        for (int i = 0; i < trust.length; i++)
            if (saved[i] == null)
                System.clearProperty(trust[i]);
            else
                System.setProperty(trust[i], saved[i]);
    }

    @Test
    public void theServicesHeadersGiveTheInstallationIdTheAppThenConnectsWith() throws Exception {
        // the device trusts the service's certificate, as it trusts a real carrier's
        String[] values = {AuthStandin.KEYSTORE, "PKCS12", AuthStandin.PASSWORD};
        // setProperty returns the previous value, which restore() puts back after the test.
        for (int i = 0; i < trust.length; i++)
            saved[i] = System.setProperty(trust[i], values[i]);
        auth.installationId = "sim-4711";
        auth.serverPort = AppSettings.serverPort;
        auth.start();
        // the deployment's auth URL setting points at the service; this device has no installation id yet
        AppSettings.authUrl = auth.url();
        AppSettings.setInstallationId("");

        Robolectric.buildActivity(Splashscreen.class).setup();
        // Idles up to 15 s until the id the service hands out is stored on the device.
        assertTrue(Standin.idleUntil(() -> "sim-4711".equals(AppSettings.installationId), 15000));
        assertEquals("127.0.0.1", AppSettings.serverUrl);
        // the connection restarts and the init carries the new id to the mail server
        assertTrue(Standin.idleUntil(() -> "sim-4711".equals(standin.store().installationId), 15000));
    }
}
