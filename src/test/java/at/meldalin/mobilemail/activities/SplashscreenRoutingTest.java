/*
 * Drives the splash screen under Robolectric against the Standin rule and checks where it leads.
 * Once the connection is up it routes to the account list. With an authentication URL set, it
 * shows an authentication prompt and then the Wi-Fi unknown-user dialog. Refusing roaming in the
 * settings drops the connection. Tests that need a connection call standin.connect() themselves.
 * Network and SIM state go into the static AppSettings fields and the Robolectric shadows before
 * an activity is built, so the screen meets them from its first lifecycle call.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.settings.Settings;
import testsupport.Standin;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenRoutingTest {
    @Rule
    public Standin standin = Standin.seeded(false);

    @Test
    public void startRoutesToAccountsWithTheServersAccounts() {
        // setup() runs create, start and resume. peek leaves any queued intent in place, so the
        // assert only proves nothing was started before the connection existed.
        ActivityController<Splashscreen> splash = Robolectric.buildActivity(Splashscreen.class).setup();
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        // the init's APP_INIT routes
        standin.connect();
        // idleUntil reports whether the condition held within 5000 ms. getNextStartedActivity then
        // takes the queued intent off the shadow's queue.
        assertTrue(Standin.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Accounts.class.getName(), next.getComponent().getClassName());
        // The splash screen finishes itself when it routes, so it does not stay under the account
        // list.
        assertTrue(splash.get().isFinishing());

        // The intent the splash screen sent is fed into a fresh Accounts activity, so whatever
        // extras it carries reach that screen.
        Accounts accounts = Robolectric.buildActivity(Accounts.class, next).setup().get();
        // This wait's result is not asserted. The asserts below print the whole text list when an
        // address is missing.
        Standin.idleUntil(() -> Standin.texts(accounts.getWindow().getDecorView()).contains("ben@standin.test"), 5000);
        List<String> texts = Standin.texts(accounts.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("anna@standin.test"));
        assertTrue(texts.toString(), texts.contains("ben@standin.test"));
    }

    @Test
    public void simChangeAsksForAuthenticationAndOnWifiShowsTheUnknownUserDialog() {
        // The Wi-Fi state has to exist before the splash screen is built, because the unknown-user
        // message chosen later is the Wi-Fi variant.
        Context app = onWifi();
        // an operator build (authentication URL configured) whose SIM changed since the last init
        AppSettings.authUrl = "https://auth.standin.test/";
        AppSettings.installationId = "install-1";
        AppSettings.simNumber = "232010000000001";
        AppSettings.subscriberId = "232010000000002";

        // setup shows the authentication prompt at once. The assert on the next line checks that
        // no activity was started while the prompt waits.
        Robolectric.buildActivity(Splashscreen.class).setup();
        Dialog auth = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.popup_auth_required), message(auth));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Accepting starts authentication. The test waits up to 10000 ms for any other dialog to
        // replace the prompt, then checks it is the Wi-Fi unknown-user one.
        auth.findViewById(R.id.pos_button).performClick();
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != auth, 10000));
        assertEquals(app.getString(R.string.popup_splashscreen_unknownuserWLAN), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void authFailureThatComesAtOnceStillShowsTheUnknownUserDialog() {
        Context app = onWifi();
        // an operator build on its first start (no installation id): AuthTask fails on Wi-Fi at once
        AppSettings.authUrl = "https://auth.standin.test/";
        AppSettings.installationId = "";
        // Running AsyncTask work inline on the caller's thread makes the failure arrive during
        // setup itself. The test checks that the dialog still appears in that order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Robolectric.buildActivity(Splashscreen.class).setup();
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertEquals(app.getString(R.string.popup_splashscreen_unknownuserWLAN), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Makes the connectivity shadow report a connected Wi-Fi network. It returns the application
     * context so callers can look up strings.
     */
    private static Context onWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    /**
     * Reads the message text from the app's dialog layout. A dialog without R.id.diag_message
     * would throw a NullPointerException here.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.diag_message)).getText().toString();
    }

    @Test
    public void roamingGuardStopsTheConnection() {
        standin.connect();
        assertNotNull(MailApp.netIo);
        Context app = RuntimeEnvironment.getApplication();
        // The phone reports roaming before the settings screen is built, so the roaming preference
        // applies to a roaming phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference roaming = settings.findPreference("SETTINGS_GLOBALS_ROAMING");
        // Calling the change listener directly with false stands in for unchecking the box. The
        // asserts expect the connection gone and sync off, while push stays enabled.
        roaming.getOnPreferenceChangeListener().onPreferenceChange(roaming, false);

        assertNull(MailApp.netIo);
        assertFalse(AppSettings.syncEnabled);
        assertTrue(AppSettings.pushEnabled);
    }
}
