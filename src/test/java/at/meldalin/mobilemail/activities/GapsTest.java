/*
 * Covers two flows. The first chooses open from the context menu of a social account's row in the
 * overview, which must start SocialNewsfeed with msgType 6. The second accepts the privacy dialog
 * shown during start-up, after which the splash screen must finish. Finding the row, the menu
 * object and the checkbox search come from AccountDeleteTest and AccountWizardTest.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.PrivacyDialog;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** Opening a social account from the overview, and start-up going on after the privacy consent. */
@RunWith(RobolectricTestRunner.class)
public class GapsTest {
    @Rule
    public Standin standin = Standin.seeded(false);

    @Test
    public void openOnAFacebookAccountOpensItsNewsfeed() {
        standin.connect();
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        // The row shows only once the connection's account list reaches the overview, hence the
        // wait of up to 10 s.
        assertTrue(Standin.idleUntil(() -> AccountDeleteTest.accountRow(list, "anna.berger") != null, 10000));
        View row = AccountDeleteTest.accountRow(list, "anna.berger");
        int position = list.getPositionForView(row);

        AccountDeleteTest.Menu menu = new AccountDeleteTest.Menu(accounts);
        // The activity's own callback fills the menu for this row. The item is then found by its
        // title, so the test does not depend on item order.
        accounts.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        MenuItem open = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(accounts.getString(R.string.menu_accounts_accopen)))
                open = menu.getItem(i);
        assertNotNull(open);
        accounts.onContextItemSelected(open);
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it from the queue.
        assertTrue(Standin.idleUntil(() -> (started[0] = shadowOf(accounts).getNextStartedActivity()) != null, 10000));
        assertEquals(SocialNewsfeed.class.getName(), started[0].getComponent().getClassName());
        assertEquals(6, started[0].getIntExtra("msgType", -1));
    }

    @Test
    public void acceptingThePrivacyTermsLeavesTheSplashScreen() {
        // The store's privacyCheck flag is set before the splash screen starts. The test then
        // waits up to 30 s for a PrivacyDialog to show.
        standin.store().privacyCheck = true;
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        standin.allow();
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog, 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's first checkbox is ticked before the positive button is clicked. The dialog
        // must close at once, and the splash screen must finish within 15 s.
        AccountWizardTest.fields(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        dialog.findViewById(R.id.pos_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Standin.idleUntil(splash::isFinishing, 15000));
    }
}
