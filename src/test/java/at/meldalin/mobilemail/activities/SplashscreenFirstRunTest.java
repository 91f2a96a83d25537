package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** Splashscreen on a first start: a server without accounts; roaming before any login. */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenFirstRunTest {
    @Rule
    public Standin standin = Standin.empty();

    @Test
    public void withoutAccountsAfterInitSplashOpensTheAccountsScreen() {
        standin.connect();
        // The app must start from zero accounts for the routing below to apply.
        assertEquals(0, app.core.AppSettings.getAccountCount());

        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        // routed by the next broadcast or by the fallback timer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.defaultTimeout));
        // The splash must start the Accounts screen and finish itself.
        assertEquals(Accounts.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void networkChangeWhileRoamingShowsTheRoamingPopupAndAllowingReconnects() {
        Context app = RuntimeEnvironment.getApplication();
        // Roaming is set on the shadow TelephonyManager before the splash starts, so the app sees
        // it from the start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        // MailApp starts its service 8 s after start; then the mobile network changes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Services start only after those 8 s, then the connectivity broadcast is sent.
        standin.startServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog roaming = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.popup_roaming), ((TextView) roaming.findViewById(R.id.diag_message)).getText().toString());
        // While the popup is open, MailApp.netIo stays null and the splash has not moved on to
        // another screen.
        assertNull(MailApp.netIo);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The positive button allows connecting while roaming, after which netIo is set.
        roaming.findViewById(R.id.pos_button).performClick();
        assertNotNull(MailApp.netIo);
    }
}
