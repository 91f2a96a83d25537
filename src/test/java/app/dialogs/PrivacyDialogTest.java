/*
 * Drives the splash screen against the Standin server's store with the privacy check switched on,
 * then waits for the PrivacyDialog and checks what its positive button sends. The store is seeded
 * from StandinServer.SEED before the activity starts, and standin.allow() is called only after
 * setup. There are two clicks. The first has only the second checkbox ticked and must leave the
 * store's consent at 0. The second has only the first checkbox ticked and must bring consent 1.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Splashscreen;
import at.meldalin.mobilemail.activities.AccountWizardTest;
import server.StandinServer;
import server.Store;
import testsupport.Standin;

/** An init answered 109 asks for consent; the choice goes back with the next init. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {
    @Rule
    public Standin standin = Standin.empty();

    @Test
    public void theChoiceIsSentWithTheNextInit() throws Exception {
        Store store = standin.store();
        try (InputStream in = new FileInputStream(StandinServer.SEED)) {
            store.load(in);
        }
        // With this flag set, the test expects the init to bring up the PrivacyDialog.
        store.privacyCheck = true;
        Robolectric.buildActivity(Splashscreen.class).setup();
        standin.allow();
        // Polls for up to 30000 ms until the newest shown dialog is a PrivacyDialog.
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog, 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first checkbox in the view tree is the required entry, as the text check against
        // privacyEntries[0] below confirms; the second is the optional one.
        CheckBox terms = AccountWizardTest.fields(dialog.getWindow().getDecorView(), CheckBox.class).get(0);
        CheckBox statistics = AccountWizardTest.fields(dialog.getWindow().getDecorView(), CheckBox.class).get(1);
        assertEquals(store.privacyEntries[0], terms.getText().toString());

        // the required entry left out: nothing is sent
        statistics.setChecked(true);
        dialog.findViewById(R.id.pos_button).performClick();
        // The refusal is shown only as a toast, and consent stays 0, so no choice reached the
        // store.
        assertEquals(dialog.getContext().getString(R.string.privacy_notselected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.privacyConsent);

        // the required entry only: its bit goes back with the init, which the server now accepts
        statistics.setChecked(false);
        terms.setChecked(true);
        dialog.findViewById(R.id.pos_button).performClick();
        // Notifications turning on is taken as the sign that the init with the choice went
        // through.
        assertTrue(Standin.idleUntil(() -> app.settings.AppSettings.notificationsEnabled, 15000));
        assertEquals(1, store.privacyConsent);
    }
}
