/*
 * Exercises account 1001's message list against the seeded server store. A refresh pulls a new
 * mail, and a delete moves a mail to trash on the server and drops it locally. Mark-all-read and
 * mark-read lower the overview's unread counter, and unread and unfavourite marks reach the server
 * on the next refresh. annasInbox opens the list and waits until every inbox message's local copy
 * has status 10, so marks set afterwards are not overwritten. Counters are read from the overview,
 * which the tests pause and resume before reading a changed count.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.MailMessage;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** An account's message list refreshed from the server, mail marked read and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {
    /**
     * Seeded with mail. Only the chain is a rule, so MailScreens runs inside Standin.
     */
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    private static final String LUNCH = "Lunch on Friday?";

    private MessageList annasInbox(ActivityController<Accounts> accounts) {
        MessageList list = screens.openAccount(accounts.get(), "anna@standin.test");
        // The lunch row showing means the list has loaded the inbox headers.
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(list, LUNCH) != null, 15000));
        // the service then loads the bodies and writes each whole message back, so a mark set before would be lost
        assertTrue(MailScreens.idleUntil(() -> standin.store().folder(1001, Store.INBOX).stream().allMatch(m -> {
            MailMessage local = MailApp.getMailController().findMessageById(m.number);
            return local != null && local.status == 10;
        }), 15000));
        return list;
    }

    private Store.Message onServer(String subject) {
        // Finds the server-side message by subject; get fails the test if no message matches.
        return standin.store().messages.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    @Test
    public void refreshBringsANewMessageIntoTheList() {
        MessageList list = annasInbox(screens.openAccounts());
        standin.store().addMail(1001, Store.INBOX, "Dora Lang", "dora@example.org", "Anna Berger", "anna@standin.test",
                "Quarterly figures", "The figures are in.", System.currentTimeMillis());
        // The new mail is not in the list before the refresh, so the refresh is what brings it.
        assertEquals(null, MailScreens.row(list, "Quarterly figures"));
        shadowOf(list).clickMenuItem(R.id.menu_msglist_refresh);
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(list, "Quarterly figures") != null, 15000));
        // the refresh names the sender before the body is loaded, which follows two seconds later
        assertEquals("Dora Lang", MailScreens.row(list, "Quarterly figures").fromName.getText().toString());
        int number = onServer("Quarterly figures").number;
        // Its local copy must then reach status 10, the same state annasInbox waits for.
        assertTrue(MailScreens.idleUntil(() -> MailApp.getMailController().findMessageById(number).status == 10, 10000));
    }

    @Test
    public void deletingAMessageRemovesItHereAndOnTheServer() {
        MessageList list = annasInbox(screens.openAccounts());
        Store.Message lunch = onServer(LUNCH);
        // Context item 8 on the lunch row, followed by confirming the dialog, performs the delete
        // under test.
        MailScreens.contextItem(list, LUNCH, 8);
        MailScreens.confirm();
        // Both sides are checked: the server moved the mail to TRASH, and the local store no
        // longer holds it.
        assertTrue(MailScreens.idleUntil(() -> lunch.folder == Store.TRASH
                && !MailApp.getMailController().hasMessage(lunch.number), 15000));
        assertEquals(null, MailScreens.row(list, LUNCH));
        // Another inbox row stays, so only the chosen mail was removed.
        assertTrue(MailScreens.row(list, "Minutes of the meeting") != null);
    }

    @Test
    public void markAllReadClearsTheAccountsUnreadCount() {
        ActivityController<Accounts> accounts = screens.openAccounts();
        // In the seeded data, account 1001 starts with an unread count of 2.
        assertTrue(MailScreens.idleUntil(() -> "2".equals(MailScreens.counter(accounts.get(), "anna@standin.test")), 15000));
        MessageList list = annasInbox(accounts);
        shadowOf(list).clickMenuItem(R.id.menu_msglist_markallread);
        // A 300 ms idle with a condition that never holds lets the marks be written before the
        // overview is paused and resumed.
        MailScreens.idleUntil(() -> false, 300);
        accounts.pause().resume();
        assertTrue(MailScreens.idleUntil(() -> "0".equals(MailScreens.counter(accounts.get(), "anna@standin.test")), 15000));
        // The other account's count of 2 is untouched.
        assertEquals("2", MailScreens.counter(accounts.get(), "ben@standin.test"));
    }

    @Test
    public void markReadLowersTheUnreadCountAndTheServerKeepsIt() {
        ActivityController<Accounts> accounts = screens.openAccounts();
        assertTrue(MailScreens.idleUntil(() -> "2".equals(MailScreens.counter(accounts.get(), "anna@standin.test")), 15000));
        MessageList list = annasInbox(accounts);
        // Context item 3 on one mail lowers the count from 2 to 1.
        MailScreens.contextItem(list, LUNCH, 3);
        accounts.pause().resume();
        assertTrue(MailScreens.idleUntil(() -> "1".equals(MailScreens.counter(accounts.get(), "anna@standin.test")), 15000));
        // the next refresh tells the server, and its answer leaves the mail read
        shadowOf(list).clickMenuItem(R.id.menu_msglist_refresh);
        Store.Message lunch = onServer(LUNCH);
        assertTrue(MailScreens.idleUntil(() -> lunch.read, 15000));
        // A second refresh, after the server already shows the mail read, must not make it unread
        // again: the counter has to stay at 1 for the whole 2 s.
        shadowOf(list).clickMenuItem(R.id.menu_msglist_refresh);
        MailScreens.idleUntil(() -> false, 1500);
        accounts.pause().resume();
        assertFalse(MailScreens.idleUntil(() -> !"1".equals(MailScreens.counter(accounts.get(), "anna@standin.test")), 2000));
    }

    @Test
    public void unreadAndUnfavouriteMarksReachTheServer() {
        Store.Message lunch = onServer(LUNCH);
        // Sets the server copy read and important before the list opens, so the local copy arrives
        // with both flags set.
        standin.store().setFlags(lunch, true, true);
        MessageList list = annasInbox(screens.openAccounts());
        MailScreens.contextItem(list, LUNCH, 2);
        // Items 2 and 10 change only the local copy at first; the refresh that follows sends both
        // marks and clears read and important on the server.
        assertTrue(MailScreens.idleUntil(() -> MailApp.getMailController().findMessageById(lunch.number).unread, 5000));
        MailScreens.contextItem(list, LUNCH, 10);
        assertTrue(MailScreens.idleUntil(() -> !MailApp.getMailController().findMessageById(lunch.number).favorite, 5000));
        shadowOf(list).clickMenuItem(R.id.menu_msglist_refresh);
        assertTrue(MailScreens.idleUntil(() -> !lunch.read && !lunch.important, 15000));
    }
}
