/*
 * Checks the reply path end to end. One inbox mail is put in the server store, the app connects,
 * and the started services load the mail into folder 0 of account 1001. The mail screen opens that
 * mail, and its reply menu item starts the compose screen. The compose screen must then hold the
 * sender as its single To address, the subject with a "Re: " prefix and a message kind of 1. The
 * RuleChain runs Standin's setup before MailScreens' and its teardown after.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import app.core.MailMessage;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundAddressView;
import server.Store;
import testsupport.Standin;

/** Replying to a mail from the mail screen opens the compose screen addressed to the sender. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMailReplyTest {
    /**
     * These two are not rules on their own; only the chain below is annotated, and it fixes their
     * order.
     */
    public Standin standin = Standin.empty();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    @Test
    public void replyAddressesTheSenderWithTheReplySubject() {
        standin.store().addAccount(1001, "Anna Berger", "anna@standin.test", Store.MAIL, "Standin Mail");
        standin.store().addMail(1001, Store.INBOX, "Ben Kraus", "ben@standin.test", "Anna Berger", "anna@standin.test",
                "Lunch on Friday?", "Shall we meet at noon?", System.currentTimeMillis());
        standin.connect();
        screens.startServices();
        // the mail service loads the inbox
        MailMessage[] mail = new MailMessage[1];
        // The one-element array lets the lambda hand out the message it found. The loop polls the
        // local folder for up to 15 s until it holds at least one message, then takes the first.
        assertTrue(Standin.idleUntil(() -> {
            Vector<MailMessage> inbox = MailApp.getMailController().getMessagesForFolder(MailApp.getMailController().getFolder(1001, 0).id, 10);
            mail[0] = inbox.isEmpty() ? null : inbox.firstElement();
            return mail[0] != null;
        }, 15000));

        // ShowMail is opened with the local id of the loaded message and list type 0.
        Intent open = new Intent().putExtra("messageID", mail[0].id).putExtra("msglistType", 0);
        ShowMail show = Robolectric.buildActivity(ShowMail.class, open).setup().get();
        // the mail screen fetches the mail with its sender
        assertTrue(Standin.idleUntil(() -> Standin.texts(show.findViewById(R.id.adressesView)).contains("Ben Kraus"), 15000));
        // Clicked only after the sender shows, so the mail has been fetched before the reply is
        // made from it.
        shadowOf(show).clickMenuItem(R.id.menu_showmail_reply);
        Intent next = shadowOf(show).getNextStartedActivity();
        assertEquals(ComposeMail.class.getName(), next.getComponent().getClassName());

        ComposeMail compose = Robolectric.buildActivity(ComposeMail.class, next).setup().get();
        CompoundAddressView to = compose.findViewById(R.id.compose_to);
        assertEquals(1, to.getAddresses().size());
        assertEquals("ben@standin.test", to.getAddressesSeparated());
        assertEquals("Re: Lunch on Friday?", ((EditText) compose.findViewById(R.id.compose_subject)).getText().toString());
        assertEquals(1, compose.getMessage().kind);
    }
}
