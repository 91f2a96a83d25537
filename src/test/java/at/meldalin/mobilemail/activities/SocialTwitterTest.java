package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.BusinessLogic;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.SocialFeedItemRow;
import server.Store;
import testsupport.Standin;

/** The Twitter account opens its timeline; a user found by the user search is followed from the profile. */
@RunWith(RobolectricTestRunner.class)
public class SocialTwitterTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none. A
     * matching child is searched twice, once to test it and once to return it.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null)
                return edit(((ViewGroup) v).getChildAt(i));
        return null;
    }

    @Test
    public void timelineLoadsAndAFollowIsRecorded() {
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");
        assertTrue(SocialNewsfeedTest.shows(timeline, "Release 2.0 is out today #standin"));
        assertTrue(SocialNewsfeedTest.shows(timeline, "Reading about range coders this morning."));

        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitterusersearch));
        Dialog search = ShadowDialog.getLatestDialog();
        // The search dialog's text box is not looked up by id; it is found by walking the dialog's
        // decor view.
        edit(search.getWindow().getDecorView()).setText("dan");
        // Confirming the dialog runs the search, and the results open as a new SocialNewsfeed.
        MailScreens.confirm();
        SocialNewsfeed found = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(found, "@dan_w"));

        ListView list = found.findViewById(R.id.messagelist);
        // Clicks the first visible result row, which is expected to be dan_w.
        list.performItemClick(list.getChildAt(0), 0, 0);
        SocialNewsfeed profile = (SocialNewsfeed) MailScreens.started(found);
        assertTrue(SocialNewsfeedTest.shows(profile, "Release 2.0 is out today #standin"));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitterfollow));
        // The follow is stored on the account itself: its following set must gain user 9002.
        assertTrue(MailScreens.idleUntil(() -> standin.store().accounts.get(1004L).following.contains(9002L), 10000));
    }

    /** A profile says whether its user follows the account; only a follower can get a direct message. */
    @Test
    public void profileOfAFollowerOffersTheDirectMessageAndOfAnotherRefusesIt() {
        Store store = standin.store();
        Store.Account erik = store.addAccount(0, "Erik Tauber", "erik_t", Store.TWITTER, "Twitter");
        // Erik follows anna_b's user, so his profile has to say that he follows her.
        erik.following.add(store.accounts.get(1004L).userId);
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");

        // The profile is opened directly, not through a search; the arguments are the viewing
        // account, the profile user's id, handle and name.
        BusinessLogic.openTwitterProfile(timeline, 1004L, erik.userId, "erik_t", "Erik Tauber");
        SocialNewsfeed follower = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(follower, follower.getString(R.string.social_profile_xy_follows_me, "erik_t")));
        follower.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitternewmsg));
        // For a follower, the new-message action starts ComposeMail.
        assertEquals(ComposeMail.class.getName(), shadowOf(follower).getNextStartedActivity().getComponent().getClassName());

        BusinessLogic.openTwitterProfile(timeline, 1004L, 9002L, "dan_w", "Dan Weber");
        SocialNewsfeed other = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(other, other.getString(R.string.social_profile_xy_follows_me_not, "dan_w")));
        other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitternewmsg));
        // For a user who does not follow, no activity starts and a toast explains why.
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(other.getString(R.string.social_newsfeed_directmsg_impossible), ShadowToast.getTextOfLatestToast());
    }

    /** A reply written from a tweet's detail is posted as a tweet in reply to it and listed under it. */
    @Test
    public void replyToATweetIsListedUnderIt() {
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");
        SocialDetailfeed detail = (SocialDetailfeed) SocialDetailfeedTest.tapPost(timeline, "Release 2.0 is out today #standin");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialdetailfeed_addreply));
        SocialStatusUpdater updater = (SocialStatusUpdater) MailScreens.started(detail);
        EditText text = updater.findViewById(R.id.social_statusupdater_content);
        // The reply box comes prefilled with the author's handle and a space, and append keeps
        // that prefix.
        assertEquals("@dan_w ", text.getText().toString());
        text.append("congratulations!");
        updater.findViewById(R.id.social_statusupdater_buttonDoShare).performClick();
        assertTrue(SocialNewsfeedTest.shows(detail, "@dan_w congratulations!"));
        Store.Post release = standin.store().posts.stream().filter(p -> p.text.startsWith("Release 2.0")).findFirst().get();
        // The reply is linked to the original through inReplyTo holding the original's id.
        assertTrue(standin.store().posts.stream().anyMatch(p -> p.inReplyTo == release.id && p.text.equals("@dan_w congratulations!")));
    }

    /** "My profile" lists the account's own tweets; one of them is deleted from its detail. */
    @Test
    public void ownTweetIsDeletedFromMyProfile() {
        Store store = standin.store();
        Store.Account tw = store.accounts.get(1004L);
        Store.Post mine = store.addPost(tw.id, tw.userId, "Testing the new phone", System.currentTimeMillis() - 60000, 0);
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");
        assertTrue(SocialNewsfeedTest.shows(timeline, "Testing the new phone"));
        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_myprofile));
        SocialNewsfeed profile = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(profile, "Testing the new phone"));
        // The exact-match check must fail for dan_w's tweet, since "my profile" lists only the
        // account's own tweets.
        assertFalse(SocialNewsfeedTest.texts(profile).contains("Release 2.0 is out today #standin"));

        SocialDetailfeed detail = (SocialDetailfeed) SocialDetailfeedTest.tapPost(profile, "Testing the new phone");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialdetailfeed_deletemytweet));
        // Deleting asks for confirmation; after it, the post must leave the store and the detail
        // screen must finish.
        MailScreens.confirm();
        assertTrue(MailScreens.idleUntil(() -> !store.posts.contains(mine) && detail.isFinishing(), 10000));
    }

    /** A long press on an own tweet in "my profile", below the profile's header, deletes that tweet. */
    @Test
    public void longPressedOwnTweetIsTheOneDeleted() {
        Store store = standin.store();
        Store.Account tw = store.accounts.get(1004L);
        Store.Post pressed = store.addPost(tw.id, tw.userId, "Testing the new phone", System.currentTimeMillis() - 60000, 0);
        Store.Post next = store.addPost(tw.id, tw.userId, "Trying the stand-in", System.currentTimeMillis() - 120000, 0);
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");
        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_myprofile));
        SocialNewsfeed profile = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(profile, "Trying the stand-in"));

        ListView list = profile.findViewById(R.id.messagelist);
        // The child index counts the profile header above the tweets, so the listener must map it
        // to the right tweet; the check that the other tweet survives shows the header was not
        // taken as a tweet.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof SocialFeedItemRow
                    && ((SocialFeedItemRow) list.getChildAt(i)).comment.getText().toString().equals(pressed.text))
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        MailScreens.confirm();
        assertTrue(MailScreens.idleUntil(() -> !store.posts.contains(pressed), 10000));
        // The second own tweet must still be there, so only the long-pressed tweet was deleted.
        assertTrue(store.posts.contains(next));
    }
}
