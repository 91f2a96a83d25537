/*
 * Checks the Settings account entry before and after a second account appears. With one account
 * the entry is titled with that account's name, and a click starts SettingsProcessor. Once a
 * second account arrives while the screen is open, the entry fills with two children and a click
 * starts no activity.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Store;
import testsupport.Standin;

/** The settings' account entry is the account itself while there is one, a list of them once there are more. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountsListTest {
    @Rule
    public Standin standin = Standin.seeded(false);

    private static void click(Settings settings, Preference pref) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref)
                list.performItemClick(null, i, i);
    }

    @Test
    public void aSecondAccountTurnsTheEntryIntoAList() {
        Store store = standin.store();
        // The keys are copied first, so removing accounts does not change the set being looped
        // over.
        for (Long id : new ArrayList<>(store.accounts.keySet()))
            if (id != 1001)
                store.removeAccount(id);
        // Connects only after trimming, so the connection starts with one account in the store.
        standin.connect();
        standin.startServices();

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen accounts = (PreferenceScreen) settings.findPreference("SETTINGS_SHOW_ACCOUNTS");
        assertEquals("Anna Berger", String.valueOf(accounts.getTitle()));
        click(settings, accounts);
        assertEquals(SettingsProcessor.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // an account added elsewhere arrives while the settings are open
        store.addAccount(1002, "Ben Kraus", "ben@standin.test", Store.MAIL, "Standin Mail");
        // The new account is added while the settings are open; accountsChanged is called after
        // the addition.
        store.accountsChanged();
        // Waits up to 10000 ms for the entry to list both accounts.
        assertTrue(Standin.idleUntil(() -> accounts.getPreferenceCount() == 2, 10000));
        click(settings, accounts);
        // With two accounts the click opens the list inside the settings instead of starting an
        // activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
