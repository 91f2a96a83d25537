package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.AccountRow;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** J30: the Facebook account of the accounts screen opens the news feed with the server's posts. */
@RunWith(RobolectricTestRunner.class)
public class SocialNewsfeedTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /** Taps the social account's row (shown with its address) and opens the feed screen it starts. */
    static SocialNewsfeed openFeed(MailScreens screens, String address) {
        return (SocialNewsfeed) openAccount(screens, address);
    }

    /** Taps the account's row in the accounts screen; returns the screen the app starts. */
    static android.app.Activity openAccount(MailScreens screens, String address) {
        Accounts accounts = screens.openAccounts().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        if (!MailScreens.idleUntil(() -> row(list, address) >= 0, 15000))
            throw new AssertionError("no account row " + address);
        int position = row(list, address);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return MailScreens.started(accounts);
    }

    /** The list position of the account row showing the address (rows below the screen too). */
    private static int row(ListView list, String address) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v instanceof AccountRow && address.equals(((AccountRow) v).mailAddress.getText().toString()))
                return i;
        }
        return -1;
    }

    static boolean shows(android.app.Activity screen, String text) {
        return MailScreens.idleUntil(() -> Standin.texts(screen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains(text)), 15000);
    }

    @Test
    public void listsTheServersPosts() {
        SocialNewsfeed feed = openFeed(screens, "anna.berger");
        assertTrue(shows(feed, "Back from the Alps, great weather all week."));
        assertTrue(shows(feed, "Does anyone know a good bike shop in Vienna?"));
        assertTrue(Standin.texts(feed.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Carla Moser")));
    }
}
