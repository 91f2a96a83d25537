/*
 * Toggles the roaming preference twice through the settings list while the phone is roaming on a
 * mobile network. The first click must drop the connection and turn sync off. The second must
 * create a new connection at once and turn sync back on once it connects.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import testsupport.Standin;

/** The roaming setting decides whether the app stays connected while the phone roams. */
@RunWith(RobolectricTestRunner.class)
public class RoamingSettingTest {
    @Rule
    public Standin standin = Standin.seeded();

    /**
     * Clicks through the list adapter, so the preference's own click handling toggles it. A
     * preference not found in the adapter is not clicked at all.
     */
    private static void click(Settings settings, Preference pref) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref)
                list.performItemClick(null, i, i);
    }

    @Test
    public void allowingRoamingAgainReconnects() {
        Context app = RuntimeEnvironment.getApplication();
        // Roaming starts out allowed, so the first click disallows it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTINGS_GLOBALS_ROAMING", true).commit();
        // A connected mobile network together with roaming is the state in which the setting takes
        // effect.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference roaming = settings.findPreference("SETTINGS_GLOBALS_ROAMING");
        click(settings, roaming);
        // Disallowing roaming while roaming closes the connection at once.
        assertNull(MailApp.netIo);
        assertFalse(AppSettings.syncEnabled);

        click(settings, roaming);
        // Asserted right after reconnecting starts: the new connection is not yet marked as
        // verified.
        assertFalse(AppSettings.sslVerified);
        assertNotNull(MailApp.netIo);
        // Sync returns only once the new connection is up, within Standin.CONNECT_TIMEOUT_MS.
        assertTrue(Standin.idleUntil(() -> AppSettings.syncEnabled, Standin.CONNECT_TIMEOUT_MS));
    }
}
