/*
 * Drives the account screens under Robolectric against a Standin server. Each test fills the
 * Standin store, connects, then opens the adder, the wizard or the accounts overview, and checks
 * the result both in the store and on screen. The static helpers are the shared steps: the load
 * helpers empty the store's accounts, openAdder waits until the app is ready, pickProvider clicks
 * a provider row and returns the intent the adder fired, and signIn fills the wizard's first form
 * through fields. Screen work is asynchronous, so checks that depend on the server's answer poll
 * with Standin.idleUntil and a timeout instead of asserting at once.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppSettings;
import app.core.ProviderInfo;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import server.StandinServer;
import server.Store;
import testsupport.Standin;

/** Mail accounts are added through the provider list (or a prepared mailbox's row) and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class AccountWizardTest {
    /**
     * The rule is built with Standin.empty(), so each test fills its store itself before it calls
     * connect.
     */
    @Rule
    public Standin standin = Standin.empty();

    /**
     * The seed's providers and users but no account: a new user. (The freemium build lets the
     * wizards add only the first account; the limit itself is the billing tests' job.)
     */
    static void connectWithoutAccounts(Standin standin) throws IOException {
        // Loading comes before connect, so the app's first contact already meets a store without
        // accounts.
        loadWithoutAccounts(standin);
        standin.connect();
    }

    /**
     * Fills the store from the seed file, then removes every account it holds while its providers
     * and users stay; try-with-resources closes the stream even when load throws.
     */
    static void loadWithoutAccounts(Standin standin) throws IOException {
        try (InputStream in = new FileInputStream(StandinServer.SEED)) {
            standin.store().load(in);
        }
        // The keys are copied first so the loop does not walk the map's live key set while
        // removeAccount changes the accounts.
        for (Long id : new ArrayList<>(standin.store().accounts.keySet()))
            standin.store().removeAccount(id);
    }

    /** Picks the provider titled so in the adder's list; returns the wizard's intent. */
    static Intent pickProvider(AccountAdder adder, String title) {
        ListView list = adder.findViewById(R.id.account_adder_providerlist);
        // The list is null when the adder finished during setup, and then the latest toast's text
        // becomes the failure message.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), list);
        // Rows arrive asynchronously: this waits up to 10 seconds for an attached row with the
        // exact title, then looks the row up again because the poll keeps no result.
        assertTrue(Standin.idleUntil(() -> row(list, title) != null, 10000));
        View row = row(list, title);
        int position = list.getPositionForView(row);
        // The position is passed as both position and id of the click.
        list.performItemClick(row, position, position);
        ShadowActivity.IntentForResult next = shadowOf(adder).getNextStartedActivityForResult();
        // The click must start the wizard for a result with request code 1001; anything else fails
        // here.
        assertEquals(1001, next.requestCode);
        return next.intent;
    }

    /**
     * Scans only the rows currently attached to the list and compares the provider-name text
     * exactly, so it returns null for a title that is missing or not laid out.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.account_adder_row_providername);
            if (name != null && title.equals(name.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** The adder, once the providers arrived and the app is online. */
    static AccountAdder openAdder() {
        // Waits until AppSettings.getAccounts() holds more than one entry and the syncEnabled flag
        // of app.settings.AppSettings is set, then takes the adder through its full lifecycle to
        // resumed.
        assertTrue(Standin.idleUntil(() -> AppSettings.getAccounts().size() > 1 && app.settings.AppSettings.syncEnabled, 10000));
        return Robolectric.buildActivity(AccountAdder.class).setup().get();
    }

    /**
     * Depth-first in layout order, this collects every view of the type that is itself VISIBLE. A
     * hidden group's children are still visited, so only each view's own visibility counts.
     * AutoCompleteTextView extends EditText, so an EditText search also returns the address field:
     * address, password, user name and server make four.
     */
    public static <T extends View> List<T> fields(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
            out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(fields(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** Types the address and password into the wizard's first form and presses save. */
    static void signIn(AccountWizard wizard, String address, String password) {
        View form = wizard.findViewById(R.id.account_wizard_dynlist);
        // Index 0 must exist or get throws; every visible field with a password transformation
        // receives the password, so a form with two such fields gets it in both.
        fields(form, AutoCompleteTextView.class).get(0).setText(address);
        for (EditText e : fields(form, EditText.class))
            if (e.getTransformationMethod() instanceof PasswordTransformationMethod)
                e.setText(password);
        wizard.findViewById(R.id.account_wizard_savebutton).performClick();
    }

    @Test
    public void addsAMailAccountOnTheServerAndListsIt() throws IOException {
        connectWithoutAccounts(standin);
        AccountAdder adder = openAdder();
        Intent toWizard = pickProvider(adder, "Standin Mail");
        assertEquals(AccountWizard.class.getName(), toWizard.getComponent().getClassName());
        ActivityController<AccountWizard> controller = Robolectric.buildActivity(AccountWizard.class, toWizard).setup();
        AccountWizard wizard = controller.get();

        signIn(wizard, "carla@standin.test", "secret");
        View done = wizard.findViewById(R.id.account_wizard_donebutton);
        // The done button appears only after the server created the account, so the store is read
        // after this wait.
        assertTrue(Standin.idleUntil(() -> done.getVisibility() == View.VISIBLE, 15000));
        Store.Account created = standin.store().accountByAddress("carla@standin.test");
        assertNotNull(created);
        assertEquals("secret", created.password);
        // the screen turns off and on again: the form after creation stays open
        controller.pause().stop().restart().start().resume();
        assertFalse(wizard.isFinishing());

        // the form after creation: display name, description, signature; the new name goes to the server
        EditText displayName = fields(wizard.findViewById(R.id.account_wizard_dynlist), EditText.class).get(0);
        displayName.setText("Carla Moser");
        done.performClick();
        // Done finishes the wizard asynchronously; the result intent carries the server's account
        // id under accId, read with -1 as the default.
        assertTrue(Standin.idleUntil(wizard::isFinishing, 15000));
        assertEquals("Carla Moser", created.displayName);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(created.id, shadowOf(wizard).getResultIntent().getLongExtra("accId", -1));

        // back in the adder, the result opens the accounts overview, which lists the new account
        shadowOf(adder).receiveResult(toWizard, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        // The one-element array lets the lambda keep the intent it finds. Each poll takes one
        // started activity and keeps it only if it targets Accounts; any others are dropped.
        Intent[] main = new Intent[1];
        assertTrue(Standin.idleUntil(() -> {
            Intent started = shadowOf(adder).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(Accounts.class.getName()))
                main[0] = started;
            return main[0] != null;
        }, 10000));
        Accounts accounts = Robolectric.buildActivity(Accounts.class, main[0]).setup().get();
        // Waits until the overview window's texts contain the address, then checks that the app's
        // mail controller knows the account by the server's id.
        assertTrue(Standin.idleUntil(() -> Standin.texts(accounts.getWindow().getDecorView()).contains("carla@standin.test"), 10000));
        assertNotNull(MailApp.getMailController().getAccount(created.id));
    }

    @Test
    public void aWrongPasswordShowsTheWizardsErrorAndCreatesNothing() throws IOException {
        connectWithoutAccounts(standin);
        // Dora's mailbox gets a known password, so the wizard's "wrong" is refused by the server.
        standin.store().mailboxPasswords.put("dora@standin.test", "right");
        Intent toWizard = pickProvider(openAdder(), "Standin Mail");
        AccountWizard wizard = Robolectric.buildActivity(AccountWizard.class, toWizard).setup().get();

        signIn(wizard, "dora@standin.test", "wrong");
        // Waits for a dialog that has a message view; the text only has to start with the
        // auth-fail string, so anything appended after it passes.
        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.diag_message) != null, 15000));
        Dialog error = ShadowDialog.getLatestDialog();
        String text = ((TextView) error.findViewById(R.id.diag_message)).getText().toString();
        assertTrue(text, text.startsWith(wizard.getString(R.string.popup_account_wizard_authfail)));
        // The refusal must leave no account in the store and keep the done button gone.
        assertNull(standin.store().accountByAddress("dora@standin.test"));
        assertEquals(View.GONE, wizard.findViewById(R.id.account_wizard_donebutton).getVisibility());
    }

    /** For a domain no provider of the server serves, the wizard asks for the server (102), then the user name (103). */
    @Test
    public void anUnknownDomainAsksForServerThenUserNameBeforeTheAccountIsAdded() throws IOException {
        connectWithoutAccounts(standin);
        AccountWizard wizard = Robolectric.buildActivity(AccountWizard.class, pickProvider(openAdder(), "Other")).setup().get();
        View form = wizard.findViewById(R.id.account_wizard_dynlist);
        signIn(wizard, "fritz@mailhost.example", "secret");
        // address, password, user name, server (and the protocols)
        assertTrue(Standin.idleUntil(() -> fields(form, EditText.class).size() == 4, 15000));
        fields(form, EditText.class).get(3).setText("mail.mailhost.example");
        wizard.findViewById(R.id.account_wizard_savebutton).performClick();
        // without a user name: address, password, user name
        assertTrue(Standin.idleUntil(() -> fields(form, EditText.class).size() == 3, 15000));
        fields(form, EditText.class).get(2).setText("fritz");
        wizard.findViewById(R.id.account_wizard_savebutton).performClick();
        assertTrue(Standin.idleUntil(() -> wizard.findViewById(R.id.account_wizard_donebutton).getVisibility() == View.VISIBLE, 15000));
        Store.Account created = standin.store().accountByAddress("fritz@mailhost.example");
        // The user name is stored in the account's email field and the server in its subject
        // field.
        assertEquals("fritz", created.email);
        assertEquals("mail.mailhost.example", created.subject);
        assertEquals("secret", created.password);
    }

    @Test
    public void theAdderClosesAtTheServersAccountLimit() throws IOException {
        // Loads the whole seed with its accounts, then sets the server's limit to exactly that
        // count, so no further account fits.
        try (InputStream in = new FileInputStream(StandinServer.SEED)) {
            standin.store().load(in);
        }
        standin.store().maxAccounts = standin.store().accounts.size();
        standin.connect();
        // The adder finishes within setup, and the limit's string must be the latest toast.
        AccountAdder adder = Robolectric.buildActivity(AccountAdder.class).setup().get();
        assertTrue(adder.isFinishing());
        assertEquals(adder.getString(R.string.label_accadder_maxaccounts), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A mailbox the server prepared shows in the overview; its row leads to the wizard, which adds it. */
    @Test
    public void aPreparedMailboxIsAddedFromItsRowInTheOverview() throws IOException {
        // The accounts are removed and the prepared address and id are set, all before connect.
        loadWithoutAccounts(standin);
        standin.store().preparedAddress = "erik@standin.test";
        standin.store().preparedId = 2001;
        standin.connect();
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        View[] prepared = new View[1];
        // Polls the attached rows for one whose texts contain the prepared address.
        assertTrue(Standin.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (Standin.texts(list.getChildAt(i)).contains("erik@standin.test"))
                    prepared[0] = list.getChildAt(i);
            return prepared[0] != null;
        }, 10000));
        int position = list.getPositionForView(prepared[0]);
        list.performItemClick(prepared[0], position, position);
        Intent[] toWizard = new Intent[1];
        // Each poll drains all started activities and keeps one that targets AccountWizard.
        assertTrue(Standin.idleUntil(() -> {
            for (Intent i; (i = shadowOf(accounts).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && AccountWizard.class.getName().equals(i.getComponent().getClassName()))
                    toWizard[0] = i;
            return toWizard[0] != null;
        }, 5000));
        AccountWizard wizard = Robolectric.buildActivity(AccountWizard.class, toWizard[0]).setup().get();
        // The wizard must open with the prepared address already in its address field.
        AutoCompleteTextView email = fields(wizard.findViewById(R.id.account_wizard_dynlist), AutoCompleteTextView.class).get(0);
        assertEquals("erik@standin.test", email.getText().toString());

        signIn(wizard, "erik@standin.test", "secret");
        assertTrue(Standin.idleUntil(() -> wizard.findViewById(R.id.account_wizard_donebutton).getVisibility() == View.VISIBLE, 15000));
        // The account is stored under the prepared id 2001, and afterwards both the store's
        // prepared address and the app's prepared account id (-1) are cleared.
        assertEquals("erik@standin.test", standin.store().accounts.get(2001L).address);
        assertNull(standin.store().preparedAddress);
        assertEquals(-1, AppSettings.getPrepAccountId());
    }
}
