/*
 * Stores the featureUnifiedInbox flag in the default shared preferences, builds a fresh Settings
 * activity, and checks whether it offers the start-with-accounts-list preference.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored unified-inbox feature flag (set by the init) decides whether Settings offers to start on it. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedInboxFlagTest {
    private static Object startOption(boolean unifiedInbox) {
        // commit writes synchronously, so the flag is stored before setup() runs the activity
        // through its lifecycle.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("featureUnifiedInbox", unifiedInbox).commit();
        // findPreference returns null when Settings added no preference with this key.
        return Robolectric.buildActivity(Settings.class).setup().get().findPreference("SETTINGS_GLOBALS_STARTWITHACCOUNTSLIST");
    }

    @Test
    public void theStartOptionFollowsTheStoredFlag() {
        // Each call builds a new Settings activity, so both flag values are checked independently.
        assertNull(startOption(false));
        assertNotNull(startOption(true));
    }
}
