package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.core.BusinessLogic;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** A mail opened from the list shows its subject, sender and body, its attachments and neighbours. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest {
    /**
     * Neither field is a rule on its own; the chain below runs standin outside screens, so the
     * server is ready before screens starts and is torn down after it.
     */
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    private static final String MINUTES = "Minutes of the meeting";

    private ShowMail openMinutes() {
        MessageList list = screens.openAccount(screens.openAccounts().get(), "anna@standin.test");
        // The cast fails if the tapped row opens anything other than ShowMail.
        return (ShowMail) screens.tap(list, MINUTES);
    }

    private Store.Message onServer(String subject) {
        // Returns the first stored message with exactly that subject; get throws if none matches.
        return standin.store().messages.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    private static String text(ShowMail mail, int id) {
        return ((TextView) mail.findViewById(id)).getText().toString();
    }

    /** The attachment row (the tappable view around the file name) showing this file name, or null. */
    private static View attachmentRow(View v, String fileName) {
        if (v.getId() == R.id.attchmrow_filename && fileName.equals(((TextView) v).getText().toString())) {
            while (!v.hasOnClickListeners())
                v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = attachmentRow(((ViewGroup) v).getChildAt(i), fileName);
                if (r != null)
                    return r;
            }
        return null;
    }

    @Test
    public void openingAMailShowsItsSubjectSenderAndBody() {
        ShowMail mail = openMinutes();
        Store.Message minutes = onServer(MINUTES);
        // The body is polled against the server's copy because it loads after the screen opens.
        assertTrue(MailScreens.idleUntil(() -> minutes.body.equals(text(mail, R.id.msgBodyPlain)), 15000));
        assertEquals(MINUTES, text(mail, R.id.subjectField));
        // the sender's buttons come with the mail's header, which may show after the body
        assertTrue(MailScreens.idleUntil(() -> Standin.texts(mail.findViewById(R.id.adressesView)).contains(minutes.fromName), 15000));
    }

    /** A mail that is no longer stored, opened say from an older notification, closes its screen. */
    @Test
    public void aMailThatIsGoneClosesItsScreen() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShowMail.class).putExtra("messageID", 99999);
        ShowMail mail = Robolectric.buildActivity(ShowMail.class, open).setup().get();
        assertTrue(MailScreens.idleUntil(mail::isFinishing, 10000));
    }

    @Test
    public void previousOpensTheNewerMailOfTheList() {
        ShowMail mail = openMinutes();
        Store.Message minutes = onServer(MINUTES);
        assertTrue(MailScreens.idleUntil(() -> minutes.body.equals(text(mail, R.id.msgBodyPlain)), 15000));
        // the header's "previous" action
        mail.onOptionsButtonClicked(8);
        // The newer mail opens in a new screen, and the current one must already be finishing.
        ShowMail lunch = (ShowMail) MailScreens.started(mail);
        assertTrue(mail.isFinishing());
        assertTrue(MailScreens.idleUntil(() -> "Lunch on Friday?".equals(text(lunch, R.id.subjectField)), 15000));
    }

    @Test
    public void aPictureAttachmentShowsItsPreview() {
        ShowMail mail = openMinutes();
        View root = mail.getWindow().getDecorView();
        // Passes only once the row exists and its icon holds a BitmapDrawable.
        assertTrue(MailScreens.idleUntil(() -> attachmentRow(root, "chart.png") != null
                && ((ImageView) attachmentRow(root, "chart.png").findViewById(R.id.attchmrow_icon)).getDrawable() instanceof BitmapDrawable, 15000));
    }

    @Test
    public void anAttachmentDownloadsToItsFile() throws Exception {
        ShowMail mail = openMinutes();
        Store.Attachment onServer = onServer(MINUTES).attachments.get(0);
        View root = mail.getWindow().getDecorView();
        assertTrue(MailScreens.idleUntil(() -> attachmentRow(root, onServer.name) != null, 15000));
        attachmentRow(root, onServer.name).performClick();
        // The path is built from account id 1001 and the attachment's name. Polling on the length
        // and then comparing every byte catches a file with the right size but wrong content.
        File file = new File(BusinessLogic.getAttachmentPath(1001, onServer.name));
        assertTrue(MailScreens.idleUntil(() -> file.length() == onServer.data.length, 15000));
        assertArrayEquals(onServer.data, Files.readAllBytes(file.toPath()));
    }

    /** A long mail shows its first part and a button that loads the rest. */
    @Test
    public void aLongMailShowsItsFirstPartAndItsButtonLoadsTheRest() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; text.length() < 20000; i++)
            text.append("Line ").append(i).append(" of the yearly report.\n");
        String body = text.toString();
        standin.store().addMail(1001, Store.INBOX, "Carla Moser", "carla@example.org", "Anna Berger", "anna@standin.test",
                "Yearly report", body, System.currentTimeMillis());
        MessageList list = screens.openAccount(screens.openAccounts().get(), "anna@standin.test");
        ShowMail mail = (ShowMail) screens.tap(list, "Yearly report");
        Button loadRest = mail.findViewById(R.id.loadRemainingContent);
        assertTrue(MailScreens.idleUntil(() -> loadRest.getVisibility() == View.VISIBLE && text(mail, R.id.msgBodyPlain).length() > 0, 15000));
        String part = text(mail, R.id.msgBodyPlain);
        // The first part must be a non-empty, proper prefix of the full body.
        assertTrue(part.length() > 0 && part.length() < body.length() && body.startsWith(part));
        loadRest.performClick();
        assertTrue(MailScreens.idleUntil(() -> body.equals(text(mail, R.id.msgBodyPlain)), 15000));
        // After the rest has loaded, the button must be gone.
        assertEquals(View.GONE, loadRest.getVisibility());
    }
}
