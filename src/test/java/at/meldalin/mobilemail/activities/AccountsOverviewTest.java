/*
 * Opens the Accounts screen through the MailScreens rule and compares it with the server Store.
 * Each seeded account's unread counter must equal the number of unread inbox messages on the
 * server. A hosted-Exchange provider placed in the store must appear as a list row. That row must
 * open AccountWizard with useHostedExchange set, and the wizard must create the account from an
 * address alone. The RuleChain makes standin wrap screens, so the server state exists before the
 * screens rule runs.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** The accounts overview lists the server's accounts with their unread counts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsOverviewTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /**
     * Counts the messages in the account's server INBOX whose read flag is false and returns the
     * count as text, to match the row's counter. For example, two unread messages give "2".
     */
    static String unreadOnServer(Store store, long account) {
        return String.valueOf(store.folder(account, Store.INBOX).stream().filter(m -> !m.read).count());
    }

    @Test
    public void showsTheServersAccountsWithTheirUnreadCounts() {
        Accounts accounts = screens.openAccounts().get();
        String anna = unreadOnServer(standin.store(), 1001), ben = unreadOnServer(standin.store(), 1002);
        // Anna's account 1001 has 2 unread messages, so a matching counter shows that a real count
        // was compared.
        assertEquals("2", anna);
        assertTrue(MailScreens.idleUntil(() -> anna.equals(MailScreens.counter(accounts, "anna@standin.test"))
                && ben.equals(MailScreens.counter(accounts, "ben@standin.test")), 15000));
        assertTrue(Standin.texts(accounts.getWindow().getDecorView()).contains("Ben Kraus"));
    }

    /** A hosted-Exchange offer of the server's init shows as a row; the row opens the wizard for it. */
    @Test
    public void theServersHostedExchangeOfferIsARowThatOpensItsWizard() {
        Store.Provider hosted = new Store.Provider();
        hosted.id = 7;
        hosted.serverType = 6;
        hosted.title = "Hosted Exchange";
        hosted.subtitle = "Your company mailbox";
        standin.store().hostedExchange = hosted;
        // connect runs after hostedExchange is set, so the init carries the offer.
        standin.connect();
        Accounts accounts = screens.openAccounts().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        // the row may lie below the screen's end: look through the list's adapter
        int[] row = {-1};
        assertTrue(MailScreens.idleUntil(() -> {
            // getView with a null convertView builds each row afresh, which also reaches rows not
            // laid out on screen. If several rows match, the last matching index is kept.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (Standin.texts(list.getAdapter().getView(i, null, list)).contains(hosted.title))
                    row[0] = i;
            return row[0] >= 0;
        }, 15000));
        // The found index is passed as both the position and the id, with no view.
        list.performItemClick(null, row[0], row[0]);
        AccountWizard wizard = (AccountWizard) MailScreens.started(accounts);
        assertTrue(wizard.getIntent().getBooleanExtra("useHostedExchange", false));
        assertTrue(Standin.texts(wizard.getWindow().getDecorView()).contains(hosted.title));
        // its form has no password: the address alone sets the mailbox up
        AccountWizardTest.signIn(wizard, "erik@company.example", "");
        assertTrue(MailScreens.idleUntil(() -> standin.store().accountByAddress("erik@company.example") != null, 15000));
    }
}
