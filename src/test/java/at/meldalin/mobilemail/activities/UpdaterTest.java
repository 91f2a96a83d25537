/*
 * Runs the Updater activity against the Standin store after giving the store a newer update. It
 * waits for the update dialog, checks its message, presses its positive button and inspects the
 * browser intent that results. The store fields are set before the activity is built, so the first
 * check already sees them.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.StyledAlertDialog;
import app.settings.AppSettings;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** The update check asks the server; a newer version there is offered, and accepting opens its address. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule
    public Standin standin = Standin.seeded();

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialog() {
        standin.store().updateVersion = 9.5f;
        // One above the app's own version code, so the server's update counts as newer.
        standin.store().updateCode = AppSettings.appVersionCode + 1;
        standin.store().updateUrl = "downloads.standin.test/mobilemail.apk";
        Updater updater = Robolectric.buildActivity(Updater.class).setup().get();

        // Waits up to 15000 ms. Only a StyledAlertDialog that is showing satisfies the wait; any
        // other dialog shown earlier does not.
        assertTrue("no update dialog", Standin.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof StyledAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(updater.getString(R.string.label_updater_updatevailable),
                ((TextView) dialog.findViewById(R.id.diag_message)).getText().toString());
        dialog.findViewById(R.id.pos_button).performClick();
        Intent browser = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://downloads.standin.test/mobilemail.apk", browser.getDataString());
    }
}
