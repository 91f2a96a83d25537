package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialogs.MessageRow;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** A Facebook message of the messages account opens as a thread that shows its body. */
@RunWith(RobolectricTestRunner.class)
public class SocialMessageThreadViewTest {
    /**
     * Empty, so the test adds exactly the account and mail it needs before calling connect.
     */
    public Standin standin = Standin.empty();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /** The position of the first message row of the list, or -1. */
    private static int row(ListView list) {
        // Only visible children are scanned; rows of other types before the first MessageRow are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof MessageRow)
                return i;
        return -1;
    }

    /** The next screen the activity started, created as Android would; its controller goes into opened. */
    private static android.app.Activity start(android.app.Activity from, List<ActivityController<?>> opened) {
        // Waits up to 10 s for a start intent; if none comes, next is null and the following line
        // fails the test.
        MailScreens.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Two targets are expected: an intent for MessageList builds a MessageList, and any other
        // intent builds the thread view.
        ActivityController<?> c = next.getComponent().getClassName().equals(MessageList.class.getName())
                ? Robolectric.buildActivity(MessageList.class, next) : Robolectric.buildActivity(SocialMessageThreadView.class, next);
        // Inserted at the front, so the finally block destroys the most recently opened screen
        // first.
        opened.add(0, c);
        // setup() moves the activity through create, start, resume and visible, as Android would.
        return (android.app.Activity) c.setup().get();
    }

    @Test
    public void threadOpensWithItsBody() {
        Store store = standin.store();
        Store.Account fb = store.addAccount(1006, "Anna Berger", "anna.fb", 2, "Facebook");
        store.addMail(fb.id, Store.INBOX, "Carla Moser", "9001", fb.name, fb.address, "Carla Moser",
                "Are you coming to the party on Saturday?", System.currentTimeMillis() - 600000);
        // The Store is filled before connect is called.
        standin.connect();
        List<ActivityController<?>> opened = new ArrayList<>();
        try {
            MessageList list = (MessageList) start(SocialNewsfeedTest.tapAccount(screens, "anna.fb"), opened);
            ListView rows = list.findViewById(R.id.messagelist);
            assertTrue(MailScreens.idleUntil(() -> {
                // Each poll also calls startServices, so the message list can be filled during the
                // wait of up to 20 s.
                screens.startServices();
                return row(rows) >= 0;
            }, 20000));
            int position = row(rows);
            // The row's child index is used as both position and id.
            rows.performItemClick(rows.getChildAt(position), position, position);
            SocialMessageThreadView thread = (SocialMessageThreadView) start(list, opened);
            assertTrue(SocialNewsfeedTest.shows(thread, "Are you coming to the party on Saturday?"));
        } finally {
            // the screens' timers would otherwise run on in the next test's database
            for (ActivityController<?> c : opened)
                c.pause().stop().destroy();
        }
    }
}
