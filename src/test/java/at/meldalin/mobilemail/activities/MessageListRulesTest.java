package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.AllAccountsRow;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** The rules the message lists rest on: what each list type shows, and what delete mode deletes. */
@RunWith(RobolectricTestRunner.class)
public class MessageListRulesTest {
    /**
     * Not annotated itself; the RuleChain below applies it as the outer rule, so it starts first
     * and ends last.
     */
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /**
     * Subjects of seeded messages; both list rows and server messages are found by these exact
     * strings.
     */
    private static final String LUNCH = "Lunch on Friday?", MINUTES = "Minutes of the meeting", PHOTOS = "Photos from the trip";

    /**
     * Finds the server-side message by exact subject; get() throws if no message matches, so a
     * missing seed fails here instead of at a later assertion.
     */
    private Store.Message onServer(String subject) {
        return standin.store().messages.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    @Test
    public void unifiedInboxShowsEveryAccountAndFavoritesOnlyTheMarkedMail() {
        Accounts accounts = screens.openAccounts().get();
        ListView rows = accounts.findViewById(R.id.accounts_accountlist);
        // The click at position 0 only means the unified inbox once the first child is the
        // AllAccountsRow, so the wait checks both.
        assertTrue(MailScreens.idleUntil(() -> rows.getChildCount() > 0 && rows.getChildAt(0) instanceof AllAccountsRow, 15000));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        MessageList all = (MessageList) MailScreens.started(accounts);
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(all, LUNCH) != null && MailScreens.row(all, PHOTOS) != null, 15000));

        // Context item 9 on the Photos row is the action that puts Photos into the favorites list
        // checked below, while Lunch stays out.
        MailScreens.contextItem(all, PHOTOS, 9);
        // The condition never holds, so this just runs the looper for 300 ms and lets the marking
        // settle before the favorites menu item is clicked.
        MailScreens.idleUntil(() -> false, 300);
        shadowOf(all).clickMenuItem(R.id.menu_msglist_favorites);
        MessageList favorites = (MessageList) MailScreens.started(all);
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(favorites, PHOTOS) != null, 15000));
        assertNull(MailScreens.row(favorites, LUNCH));

        // clearing the favorites empties that list and leaves the mail itself on the server
        shadowOf(favorites).clickMenuItem(R.id.menu_msglist_removeallfromfavs);
        // Clearing the favorites must make the Photos row vanish from this same list.
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(favorites, PHOTOS) == null, 15000));
        // A further fixed 500 ms run, so any server call from the clearing has finished before the
        // folder is read; the mail must still be in INBOX, neither moved nor deleted.
        MailScreens.idleUntil(() -> false, 500);
        assertEquals(Store.INBOX, onServer(PHOTOS).folder);
    }

    @Test
    public void deleteModeDeletesJustTheSelectedMessages() {
        MessageList list = screens.openAccount(screens.openAccounts().get(), "anna@standin.test");
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(list, MINUTES) != null, 15000));
        // Delete mode starts with nothing selected, so its delete button must start disabled.
        shadowOf(list).clickMenuItem(R.id.menu_msglist_delete);
        Button delete = list.findViewById(R.id.delbuttons_dodelete);
        assertFalse(delete.isEnabled());
        MailScreens.click(list, LUNCH);
        MailScreens.click(list, MINUTES);
        // The second tap on Minutes deselects it, leaving only Lunch selected, so the button's
        // label must end with the count "(1)".
        MailScreens.click(list, MINUTES);
        assertTrue(delete.getText().toString(), delete.getText().toString().endsWith("(1)"));
        delete.performClick();
        MailScreens.confirm();
        Store.Message lunch = onServer(LUNCH), minutes = onServer(MINUTES);
        // The lambda reads the live Store.Message objects, so the wait ends once the server has
        // moved Lunch to TRASH and its row has left the list.
        assertTrue(MailScreens.idleUntil(() -> lunch.folder == Store.TRASH && MailScreens.row(list, LUNCH) == null, 15000));
        assertEquals(Store.INBOX, minutes.folder);
        assertNotNull(MailScreens.row(list, MINUTES));
    }
}
