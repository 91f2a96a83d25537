/*
 * Test support: runs the stand-in backend (stubs/server) in-process for a Robolectric test and lets
 * the app's own code connect to it. API (use it as a JUnit rule in a @RunWith(RobolectricTestRunner) test):
 *
 *   @Rule public Standin standin = Standin.seeded();       // stubs/server/seed.txt; logged in, init arrived
 *   @Rule public Standin standin = Standin.seeded(false);  // seed state, the app can't log in yet: change
 *                                  // standin.store() if needed, then call standin.connect() (or allow())
 *   @Rule public Standin standin = Standin.empty();        // empty Store, the app can't log in yet: fill
 *                                  // standin.store(), then call standin.connect() (or allow())
 *   standin.server / standin.store()   the running StandinServer and its state
 *   standin.connect()                  allow(), then waits (bounded) until the init has arrived (its
 *                                      APP_INIT broadcast: accounts stored, MailService asked for)
 *   standin.allow()                    puts the certificate in place and restarts MailApp's connection
 *                                      (MailApp.restartNetIo); returns at once (e.g. init answered 109)
 *   standin.startServices()            creates and starts the app's own services it asked for (startService),
 *                                      as Android would; Robolectric only records them
 *   Standin.idleUntil(cond, ms)        runs the main looper until cond holds or ms pass; returns cond
 *   Standin.texts(view)                the texts of the visible TextViews under view (ListView rows too)
 *
 * The server certificate's public key DER and certificate DER go into AppSettings.certificateBytes /
 * certificateChainBytes at AppSettings.serverKey (the app's resource configuration_serverkey), as a
 * deployer would; the app's pinning check runs unchanged. Until then (and again after each test: the
 * shipped placeholders come back) the app's connection fails that check and retries every 2 s, so no
 * init can come from an earlier connection. Host and port are the app's (configuration_serverurl / _serverport).
 * After each test: the activities and services are ended (HostMailApp.closeAll), the connection and its watchdog stopped, the server
 * stopped; Robolectric then ends the Application (see HostMailApp).
 * The port is fixed, so tests of several JVMs on this machine take turns through a file lock.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import server.StandinServer;
import server.Store;

public final class Standin extends ExternalResource {
    /**
     * Upper bound for connect()'s wait on the init.
     */
    public static final long CONNECT_TIMEOUT_MS = 30000;

    public StandinServer server;
    private final boolean seeded;
    private final boolean connectFirst;
    private FileChannel lockChannel;
    private FileLock lock;
    /**
     * The shipped placeholder key and certificate, restored in after() so later connections fail
     * the pinning check again.
     */
    private byte[] shippedKey, shippedCertificate;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private Standin(boolean seeded, boolean connectFirst) {
        this.seeded = seeded;
        this.connectFirst = connectFirst;
    }

    public static Standin seeded() {
        return new Standin(true, true);
    }

    /** Seed state; with connect false the app can't log in until connect() or allow(). */
    public static Standin seeded(boolean connect) {
        return new Standin(true, connect);
    }

    public static Standin empty() {
        return new Standin(false, false);
    }

    public Store store() {
        return server.store;
    }

    @Override
    protected void before() throws Throwable {
        // The lock file is named after the port, so only runs that use the same port wait for each
        // other. lock() blocks until the other JVM releases it.
        lockChannel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "standin-" + AppSettings.serverPort + ".lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockChannel.lock();
        // Saved before trust() overwrites the slots.
        shippedKey = AppSettings.certificateBytes[AppSettings.serverKey];
        shippedCertificate = AppSettings.certificateChainBytes[AppSettings.serverKey];
        try {
            server = seeded ? StandinServer.seeded(AppSettings.serverPort) : new StandinServer(AppSettings.serverPort, new Store());
            // the port is fixed: wait (bounded) while a run outside this lock holds it
            for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
                try {
                    server.start();
                    break;
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end)
                        throw e;
                }
            }
            if (connectFirst)
                connect();
        } catch (Throwable t) {
            // JUnit runs after() only when before() succeeded
            after();
            throw t;
        }
    }

    /** Puts the server's certificate where a deployer would; from now on the app's pinning check passes. */
    private void trust() throws GeneralSecurityException {
        // These are the app's shared static arrays, changed in place. Without the restore in
        // after(), later tests would keep passing the pinning check.
        AppSettings.certificateBytes[AppSettings.serverKey] = server.getPublicKeyBytes();
        AppSettings.certificateChainBytes[AppSettings.serverKey] = server.getCertificateBytes();
    }

    /** trust(), then restarts MailApp's connection through the app's own path; does not wait. */
    public void allow() {
        try {
            trust();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
        MailApp.restartNetIo();
    }

    /** allow(), then waits until the init's APP_INIT broadcast. */
    public void connect() {
        // An array, so the anonymous receiver can set the flag.
        boolean[] init = new boolean[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                init[0] = true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Registered before allow(), so an init that arrives quickly is not missed.
        app.registerReceiver(r, new IntentFilter("at.meldalin.mobilemail.APP_INIT"), Context.RECEIVER_NOT_EXPORTED);
        allow();
        // The broadcast is delivered only while the main looper runs, which idleUntil does.
        boolean ok = idleUntil(() -> init[0], CONNECT_TIMEOUT_MS);
        app.unregisterReceiver(r);
        if (!ok)
            throw new AssertionError("no login/init from the stand-in server within " + CONNECT_TIMEOUT_MS + " ms");
    }

    /** Creates and starts each of the app's own services it started since the last call. */
    public void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // others' services (e.g. Play's billing service) are not on this host
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
                continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // startId counts up across calls: the third service this rule starts gets 3. The
                // controllers are kept for the rest of the test.
                services.add(Robolectric.buildService(c, intent).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the work that the services' onCreate and onStartCommand posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper is idled before the check, so even a 0 ms timeout gets one pass and one
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // The pause lets other threads, such as the connection's, make progress between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false and leaves the interrupt flag cleared.
                return false;
            }
        }
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Override
    protected void after() {
        try {
            // the test's activities and services end before the connection does (see HostMailApp)
            HostMailApp.closeAll();
        } finally {
            try {
                // The nested finally blocks make each later step run even when an earlier one
                // throws.
                HostMailApp.stopConnection();
                if (MailApp.updater != null)
                    MailApp.updater.stop();
            } finally {
                if (server != null)
                    server.stop();
                // The shipped placeholders are put back so that, until the next test's trust(),
                // the app's connection fails the pinning check.
                AppSettings.certificateBytes[AppSettings.serverKey] = shippedKey;
                AppSettings.certificateChainBytes[AppSettings.serverKey] = shippedCertificate;
                try {
                    // A failed release is ignored, since closing the channel releases the lock
                    // too.
                    lock.release();
                    lockChannel.close();
                } catch (IOException e) {
                    // released with the channel
                }
                // Robolectric then ends the Application (HostMailApp)
            }
        }
    }
}
