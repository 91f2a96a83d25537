/*
 * Checks the account limit of the FREE state. After connect, choosing either of the adder's first
 * two providers must start UpgradeActivity, and the wizard must finish itself. Before any
 * connection, and in PRO state, AccountWizard starts nothing and stays open. wizardFor walks the
 * path from the Accounts menu through AccountAdder to a provider row, and returns the wizard
 * intent that the path produces.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.billing.UpgradeActivity;
import app.core.FreemiumManager;
import app.core.FreemiumManager.FreemiumState;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** The free flavour keeps one account: adding another one leads to the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountLimitTest {
    /**
     * The seeded(false) variant is used, and connect is called explicitly inside the tests.
     */
    @Rule
    public Standin standin = Standin.seeded(false);

    /** Accounts' menu "add account", then the provider row at position: the wizard it starts. */
    private Intent wizardFor(int position) {
        // Each call builds a fresh Accounts and AccountAdder, so the two calls in one test do not
        // share started-activity lists.
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        shadowOf(accounts).clickMenuItem(R.id.menu_accounts_addacc);
        // The adder's start is awaited for up to 2 s, and the result is checked only through the
        // intent that is taken next.
        Standin.idleUntil(() -> shadowOf(accounts).peekNextStartedActivity() != null, 2000);
        AccountAdder adder = Robolectric.buildActivity(AccountAdder.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
        ListView providers = adder.findViewById(R.id.account_adder_providerlist);
        assertTrue(shadowOf(providers).performItemClick(position));
        // Returns the first activity the adder started after the row click.
        return shadowOf(adder).getNextStartedActivity();
    }

    private static void assertUpgradeOpens(Class<? extends Activity> wizardClass, Intent wizardIntent) {
        // Confirms that the provider row led to the expected wizard class before the wizard is
        // built.
        assertEquals(wizardClass.getName(), wizardIntent.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(wizardClass, wizardIntent).setup().get();
        // the third-party wizard may open the provider's sign-in page in the browser first
        Intent next = shadowOf(wizard).getNextStartedActivity();
        // An intent with no component, such as a browser view, is skipped once, so UpgradeActivity
        // must be the first or second start.
        if (next.getComponent() == null)
            next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        // The wizard has to close itself as well as open the upgrade screen.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void freeFlavourWithAnAccountSendsBothWizardsToTheUpgradeScreen() {
        standin.connect();
        // The limit applies only in the FREE state, so the test confirms that state after the
        // init.
        assertEquals(FreemiumState.FREE, FreemiumManager.getFreemiumState());
        // "Standin Mail" (own wizard) and "Facebook" (third-party wizard)
        assertUpgradeOpens(AccountWizard.class, wizardFor(0));
        // Position 1 is Facebook, which goes through the third-party wizard and may open the
        // browser first.
        assertUpgradeOpens(AccountWizardThirdParty.class, wizardFor(1));
    }

    @Test
    public void theFirstAccountIsFreeAndProHasNoLimit() {
        // no account yet: the wizard for the first one stays
        Activity first = Robolectric.buildActivity(AccountWizard.class, new Intent().putExtra("tpPosition", 0)).setup().get();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());

        standin.connect();
        // PRO is set after connect, so it applies to the state the init produced.
        FreemiumManager.setFreemiumState(FreemiumState.PRO);
        Activity wizard = Robolectric.buildActivity(AccountWizard.class, wizardFor(0)).setup().get();
        // In PRO, the wizard reached through the same path as the FREE test starts no upgrade
        // screen.
        assertNull(shadowOf(wizard).getNextStartedActivity());
        assertFalse(wizard.isFinishing());
    }
}
