/*
 * Drives connectivity changes through Robolectric's ShadowConnectivityManager and checks how the
 * app reacts to each CONNECTIVITY_ACTION broadcast. The test first removes the active network and
 * expects MailApp.netIo to be cleared and AppSettings.syncEnabled to be false. It then restores
 * the saved NetworkInfo and expects a new netIo at once and syncEnabled true again within 15
 * seconds. The assertions read static state in MailApp and AppSettings, so the rule's seeding and
 * startServices must run first.
 */
package app.network2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;
import testsupport.Standin;

/** Losing the network stops the server connection; getting it back connects and logs in again. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    @Rule
    public Standin standin = Standin.seeded();

    /**
     * CONNECTIVITY_ACTION and NetworkInfo are deprecated platform APIs, so their warnings are
     * silenced.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void aLossStopsTheConnectionAndRegainRestartsIt() {
        Application app = RuntimeEnvironment.getApplication();
        standin.startServices();
        assertTrue(MailService.isRunning());
        assertTrue(AppSettings.syncEnabled);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The original active network is saved before the null on the next step, so that the
        // regain step can restore the same network.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        cm.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Standin.idleUntil(() -> true, 0);
        assertNull(MailApp.netIo);
        assertFalse(AppSettings.syncEnabled);

        cm.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Standin.idleUntil(() -> true, 0);
        assertNotNull(MailApp.netIo);
        // Only syncEnabled is polled, for up to 15000 ms, because the new login finishes later
        // than the reconnect that sets netIo.
        assertTrue("no new login", Standin.idleUntil(() -> AppSettings.syncEnabled, 15000));
    }
}
