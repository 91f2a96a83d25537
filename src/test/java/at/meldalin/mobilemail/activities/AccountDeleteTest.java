/*
 * Removes an account from the Accounts activity through the same steps as a user. The test waits
 * for Ben's row and builds its context menu by calling onCreateContextMenu directly. It selects
 * the item titled menu_accounts_accremove and presses the dialog's positive button. It then
 * advances the main looper until the row disappears. Finally it checks that account 1002 is gone
 * from the server store and from the MailController, and that Anna's row is still listed.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.AccountRow;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** An account is removed through the accounts overview's context menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {
    /**
     * Needs the seeded accounts, including Ben's.
     */
    @Rule
    public Standin standin = Standin.seeded();

    /** The context menu Android builds for a long press, without its header. */
    static final class Menu extends RoboMenu implements ContextMenu {
        Menu(android.content.Context context) {
            super(context);
        }

        public ContextMenu setHeaderTitle(int titleRes) { return this; }
        public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        public ContextMenu setHeaderIcon(int iconRes) { return this; }
        public ContextMenu setHeaderIcon(Drawable icon) { return this; }
        public ContextMenu setHeaderView(View view) { return this; }
        public void clearHeader() { }
    }

    /**
     * Only the list's attached children are scanned, so a row scrolled out of view is not found.
     * Returns null when no AccountRow's address text equals the given address exactly.
     */
    static View accountRow(ListView list, String address) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AccountRow
                    && address.equals(((AccountRow) list.getChildAt(i)).mailAddress.getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    @Test
    public void removesTheAccountOnTheServerAndFromTheList() {
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        // Rows are filled in asynchronously, so the test waits up to 10 s for Ben's row.
        assertTrue(Standin.idleUntil(() -> accountRow(list, "ben@standin.test") != null, 10000));
        View row = accountRow(list, "ben@standin.test");
        // The position is used as both the position and the id of the AdapterContextMenuInfo
        // below.
        int position = list.getPositionForView(row);

        // long press on Ben's row, then "remove" and "yes" in the confirmation
        Menu menu = new Menu(accounts);
        // The menu info carries the row, its position and its id, which tell the activity which
        // account was long-pressed.
        accounts.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        MenuItem remove = null;
        // The item is found by its title string, not its id. If no title matches, remove stays
        // null and the next assertion fails.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(accounts.getString(R.string.menu_accounts_accremove)))
                remove = menu.getItem(i);
        assertNotNull(remove);
        accounts.onContextItemSelected(remove);
        // The test waits for a dialog that has pos_button, because the latest dialog may not be
        // the confirmation yet.
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pos_button) != null, 10000));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.pos_button).performClick();

        // the list reloads half a second after the deletion
        assertTrue(Standin.idleUntil(() -> {
            // Each poll moves the main looper's clock forward by 100 ms, so the reload posted
            // about half a second after the deletion comes due after about five polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return accountRow(list, "ben@standin.test") == null;
        }, 15000));
        // Account 1002 must be gone on the server side as well as in the local database.
        assertFalse(standin.store().accounts.containsKey(1002L));
        assertNull(MailApp.getMailController().getAccount(1002));
        // Anna's row remaining shows that only the chosen account was removed.
        assertNotNull(accountRow(list, "anna@standin.test"));
    }
}
