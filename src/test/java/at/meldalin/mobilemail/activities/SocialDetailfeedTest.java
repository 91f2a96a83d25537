package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.SocialFeedItemRow;
import server.Store;
import testsupport.Standin;

/** A Facebook post opened from the feed is liked, commented on and unliked, on the server and on screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialDetailfeedTest {
    static final String POST = "Back from the Alps, great weather all week.";
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /** Waits for the feed row showing the text and taps it; returns the screen the app starts. */
    static android.app.Activity tapPost(SocialNewsfeed feed, String text) {
        // Only the children already laid out are scanned below, so the post has to be among the
        // visible rows.
        ListView list = feed.findViewById(R.id.messagelist);
        // shows waits until the text appears on the screen or in any adapter row, so the scan does
        // not run on an empty list.
        assertTrue(SocialNewsfeedTest.shows(feed, text));
        // A row matches only if its comment view equals the text exactly; its child index is
        // passed as both position and id.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof SocialFeedItemRow
                    && ((SocialFeedItemRow) list.getChildAt(i)).comment.getText().toString().equals(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return MailScreens.started(feed);
            }
        // Reached when the text showed up somewhere, but no visible row carries exactly that text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void likeAndCommentReachTheServerAndTheScreen() {
        SocialNewsfeed feed = SocialNewsfeedTest.openFeed(screens, "anna.berger");
        SocialDetailfeed detail = (SocialDetailfeed) tapPost(feed, POST);
        // The live server object is kept, so each later assertion sees the state the app's calls
        // produced.
        Store.Post post = standin.store().posts.stream().filter(p -> p.text.equals(POST)).findFirst().get();

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialdetailfeed_likeunlike));
        assertTrue(SocialNewsfeedTest.shows(detail, "You like this"));
        assertTrue(post.liked);
        // The seeded post starts with no likes, so one like gives a count of 1.
        assertEquals(1, post.likes);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialdetailfeed_addcomment));
        // The comment is written in a separate SocialCommentAdder activity started by the detail
        // screen; posting must finish it.
        SocialCommentAdder adder = (SocialCommentAdder) MailScreens.started(detail);
        ((EditText) adder.findViewById(R.id.social_commentadder_content)).setText("Looks wonderful!");
        adder.findViewById(R.id.social_commentadder_buttondopost).performClick();
        assertTrue(adder.isFinishing());
        assertTrue(SocialNewsfeedTest.shows(detail, "Looks wonderful!"));
        assertEquals("Looks wonderful!", post.comments.get(0).text);

        // the second tap takes the like back
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialdetailfeed_likeunlike));
        // Unliking is checked through a wait, since the server update and the screen refresh can
        // land later; the count must fall back to 0 and the "You like this" line must go.
        assertTrue(MailScreens.idleUntil(() -> !post.liked && post.likes == 0
                && !SocialNewsfeedTest.texts(detail).contains("You like this"), 10000));
    }
}
