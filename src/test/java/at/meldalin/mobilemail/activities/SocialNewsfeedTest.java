package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.dialogs.AccountRow;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** The Facebook account of the accounts screen opens the news feed with the server's posts. */
@RunWith(RobolectricTestRunner.class)
public class SocialNewsfeedTest {
    /**
     * The chain below makes this the outer rule, so the server is up before the screens open and
     * is torn down only after they close.
     */
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /** Taps the social account's row (shown with its address) and opens the feed screen it starts. */
    static SocialNewsfeed openFeed(MailScreens screens, String address) {
        // Fails with a ClassCastException if the tapped row starts any screen other than the news
        // feed.
        return (SocialNewsfeed) openAccount(screens, address);
    }

    /** Taps the account's row in the accounts screen; returns the screen the app starts. */
    static android.app.Activity openAccount(MailScreens screens, String address) {
        return MailScreens.started(tapAccount(screens, address));
    }

    /** Taps the account's row in the accounts screen; returns that screen. */
    static Accounts tapAccount(MailScreens screens, String address) {
        Accounts accounts = screens.openAccounts().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        // The row may not be listed yet when the screen opens, so poll for up to 15 s and fail
        // with the address if it never appears.
        if (!MailScreens.idleUntil(() -> row(list, address) >= 0, 15000))
            throw new AssertionError("no account row " + address);
        int position = row(list, address);
        // The tapped view is built from the adapter, not taken from the list's children, so rows
        // below the screen can be tapped too; the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return accounts;
    }

    /** The list position of the account row showing the address (rows below the screen too). */
    private static int row(ListView list, String address) {
        // Walks every adapter position rather than the laid-out children; a list with no adapter
        // yet gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Only AccountRow views whose address matches exactly count, so other row types are
            // skipped.
            if (v instanceof AccountRow && address.equals(((AccountRow) v).mailAddress.getText().toString()))
                return i;
        }
        return -1;
    }

    /** Waits until the screen or a row of its list (below the screen too) shows the text. */
    static boolean shows(android.app.Activity screen, String text) {
        return MailScreens.idleUntil(() -> texts(screen).stream().anyMatch(t -> t.contains(text)), 15000);
    }

    /**
     * The window's texts plus those of every messagelist row, laid out or not; a screen with no
     * messagelist gives only the window's texts.
     */
    static List<String> texts(android.app.Activity screen) {
        List<String> texts = new ArrayList<>(Standin.texts(screen.getWindow().getDecorView()));
        ListView list = screen.findViewById(R.id.messagelist);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null)
                texts.addAll(Standin.texts(row));
        }
        return texts;
    }

    @Test
    public void listsTheServersPosts() {
        SocialNewsfeed feed = openFeed(screens, "anna.berger");
        assertTrue(shows(feed, "Back from the Alps, great weather all week."));
        assertTrue(shows(feed, "Does anyone know a good bike shop in Vienna?"));
        // The author's name starts its text line, so a prefix match finds the poster.
        assertTrue(texts(feed).stream().anyMatch(t -> t.startsWith("Carla Moser")));
    }

    /** "My profile" opens the account user's own wall: the profile details from the server and only that user's posts. */
    @Test
    public void myProfileShowsTheProfileDetailsAndOwnPosts() {
        Store store = standin.store();
        Store.Account fb = store.accounts.get(1003L);
        // Set before the feed opens, so the profile header can only have got it from the server.
        store.users.get(fb.userId).location = "Linz";
        store.addPost(fb.id, fb.userId, "Anna's first wall post", System.currentTimeMillis() - 30000, 0);
        SocialNewsfeed feed = openFeed(screens, "anna.berger");
        assertTrue(shows(feed, "Back from the Alps"));
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_myprofile));
        SocialNewsfeed profile = (SocialNewsfeed) MailScreens.started(feed);
        assertTrue(shows(profile, "Home town: Linz"));
        assertTrue(shows(profile, "Anna's first wall post"));
        // Checked after the wall's own post has shown up, so an empty list cannot pass this by
        // accident.
        assertFalse(texts(profile).stream().anyMatch(t -> t.contains("Back from the Alps")));
    }
}
