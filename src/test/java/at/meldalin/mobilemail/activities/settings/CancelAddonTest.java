/*
 * Checks the settings entry that cancels the add-on. Each test sets the store's add-on arrays
 * before connect, then reads the preference's summary and enabled state. In the first test a click
 * and the dialog's confirm start CancelAddonProcessor; once it finishes, the stored flags and
 * expiry are checked. The second test holds the store's lock so the server answers only after the
 * processor has closed.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppSettings;
import app.core.BusinessLogic;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** Cancelling the MoreMail add-on from the settings (server opcode 89). */
@RunWith(RobolectricTestRunner.class)
public class CancelAddonTest {
    /**
     * The expiry the server reports; the same value must come back from AppSettings and,
     * formatted, in the summary.
     */
    private static final long ACTIVE_UNTIL = 1893456000000L; // 2030-01-01

    @Rule
    public Standin standin = Standin.seeded(false);

    @Test
    public void cancellingABoughtAddonMarksItCancelledWithItsDate() {
        // The add-on is bought with an expiry and, through setCancelAuthorised, may be cancelled,
        // all before connect.
        standin.store().addonBought[1] = true;
        standin.store().addonExpiry[1] = ACTIVE_UNTIL;
        standin.server.setCancelAuthorised(true);
        standin.connect();

        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        CancelAddonDialogPreference cancel = (CancelAddonDialogPreference) settings.findPreference("SETTINS_APP_CANCELADDON");
        assertEquals(settings.getString(R.string.label_settingsabo_summary_bought_cancelable), cancel.getSummary().toString());
        assertTrue(cancel.isEnabled());

        // Finds the preference's position by identity in the list's adapter and clicks there with
        // no view.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == cancel)
                list.performItemClick(null, i, i);
        ((AlertDialog) cancel.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the confirm's work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CancelAddonProcessor.class.getName(), next.getComponent().getClassName());

        CancelAddonProcessor processor = Robolectric.buildActivity(CancelAddonProcessor.class, next).setup().get();
        // The processor finishes once the cancel has been handled, and only then are the stored
        // flags read.
        assertTrue(Standin.idleUntil(processor::isFinishing, 10000));
        assertTrue(AppSettings.isAddonMoreMailCanceled());
        assertEquals(ACTIVE_UNTIL, AppSettings.getAddonMoreMailExpDate());

        // The new summary and disabled state are checked only after the screen is paused and
        // resumed.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.label_settingsabo_summary_canceled_stillactive, BusinessLogic.formatDateTime(ACTIVE_UNTIL)),
                cancel.getSummary().toString());
        assertFalse(cancel.isEnabled());
        // the init after a reconnect keeps it bought and cancelled until then
        standin.connect();
        assertTrue(AppSettings.isAddonMoreMailBought() && AppSettings.isAddonMoreMailCanceled());
        assertEquals(ACTIVE_UNTIL, AppSettings.getAddonMoreMailExpDate());
    }

    @Test
    public void aRefusalArrivingAfterTheUserLeftShowsNoDialog() {
        standin.store().addonBought[1] = true;
        standin.store().addonExpiry[1] = ACTIVE_UNTIL;
        standin.connect();
        // the stand-in answers (Store.addonRunning is synchronized) only after the user has left
        synchronized (standin.store()) {
            Robolectric.buildActivity(CancelAddonProcessor.class).setup().get().finish();
        }
        assertFalse(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertFalse(AppSettings.isAddonMoreMailCanceled());
    }

    @Test
    public void withoutTheAddonTheEntryIsOff() {
        // Nothing is bought in the store, so the entry must show the not-bought summary and be
        // disabled.
        standin.connect();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CancelAddonDialogPreference cancel = (CancelAddonDialogPreference) settings.findPreference("SETTINS_APP_CANCELADDON");
        assertEquals(settings.getString(R.string.label_settingsabo_summary_notbought), cancel.getSummary().toString());
        assertFalse(cancel.isEnabled());
    }
}
