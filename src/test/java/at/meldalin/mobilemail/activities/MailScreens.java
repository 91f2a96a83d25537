package at.meldalin.mobilemail.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import testsupport.HostMailApp;

import app.dialogs.AccountRow;
import app.dialogs.MessageRow;
import at.meldalin.mobilemail.R;

/**
 * Support for the mail screen tests (a rule inside the Standin rule): starts the services the app
 * asks for as Android does, one instance per service with each start delivered to it, ends them
 * after the test, and goes through the screens as a user does.
 */
public class MailScreens extends ExternalResource {
    /**
     * One controller per service class, in start order, so repeated starts reach the same instance
     * as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /**
     * Robolectric hands a manifest receiver's ordered broadcasts to one shared receiver object and
     * sets each broadcast's result on it when the broadcast is sent, not when it is received; the
     * mail service sends a new-mail notification broadcast (ordered) after each folder's refresh,
     * so with several folders the second result set overtakes the first and Robolectric's own
     * finish fails ("Broadcast already finished"). A device makes a receiver object per broadcast.
     * These tests are not about the notification and widget receivers, so they leave that broadcast.
     */
    @Override
    protected void before() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("at.meldalin.mobilemail.SERVICE_NEWMAILS"))
                app.unregisterReceiver(w.getBroadcastReceiver());
    }

    @SuppressWarnings("unchecked")
    public void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of started services, including starts the services make while this loop
        // runs; ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // the Play billing bind names no component: there is no Play Store on this host
            if (intent.getComponent() == null)
                continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    // create() runs once per class; later starts only add an onStartCommand.
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, c);
            }
            // The start id passed is the number of service classes built so far, e.g. 2 for every
            // start once two exist.
            c.withIntent(intent).startCommand(0, services.size());
        }
        // Runs what is due on the main looper now, so work the starts posted takes place before
        // returning.
        idleUntil(() -> true, 0);
    }

    /**
     * Runs the main looper until cond holds or ms pass, moving Robolectric's clock on with the real
     * time, so the app's delayed messages (the 1.5 s end-of-refresh check and the like) come due as
     * on a device.
     */
    public static boolean idleUntil(BooleanSupplier cond, long ms) {
        // Order per pass: advance the clock by the real time since the last pass, test cond, then
        // the deadline; cond gets one more test after time is up, and with ms 0 exactly one. A
        // false cond with ms 300 returns false after about 300 to 320 ms.
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (cond.getAsBoolean())
                return true;
            if (now - start > ms)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout.
                return false;
            }
        }
    }

    /** The accounts overview as the app starts it, after its first refresh has started the mail service. */
    public ActivityController<Accounts> openAccounts() {
        ActivityController<Accounts> accounts = Robolectric.buildActivity(Accounts.class).setup();
        // Must follow setup(): the service starts it made are only queued until startServices()
        // delivers them.
        startServices();
        return accounts;
    }

    /** Taps the account's row in the overview and opens the message list the app starts for it. */
    public MessageList openAccount(Accounts accounts, String address) {
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        // The rows appear only once the account list has loaded.
        if (!idleUntil(() -> accountRow(list, address) >= 0, 15000))
            throw new AssertionError("no account row " + address);
        int position = accountRow(list, address);
        list.performItemClick(list.getChildAt(position), position, position);
        idleUntil(() -> true, 0);
        // Consumes the intent the tap queued, so a second call would see the next one.
        Intent next = shadowOf(accounts).getNextStartedActivity();
        return Robolectric.buildActivity(MessageList.class, next).setup().get();
    }

    private static int accountRow(ListView list, String address) {
        // Looks only at rows laid out as children; the index is a child index, which callers also
        // pass as the list position.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AccountRow
                    && address.equals(((AccountRow) list.getChildAt(i)).mailAddress.getText().toString()))
                return i;
        return -1;
    }

    /** The unread counter of the overview's row showing this address ("0" when hidden), or null without such a row. */
    public static String counter(Accounts accounts, String address) {
        ListView list = accounts.findViewById(R.id.accounts_accountlist);
        int i = accountRow(list, address);
        if (i < 0)
            return null;
        TextView c = list.getChildAt(i).findViewById(R.id.account_row_counter);
        // A hidden counter reads as "0"; a shown one is trimmed of whitespace.
        return c.getVisibility() == View.VISIBLE ? c.getText().toString().trim() : "0";
    }

    /** The row of the message list showing this subject, or null. */
    public static MessageRow row(MessageList list, String subject) {
        ListView view = list.findViewById(R.id.messagelist);
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof MessageRow
                    && subject.equals(((MessageRow) view.getChildAt(i)).subject.getText().toString()))
                return (MessageRow) view.getChildAt(i);
        return null;
    }

    /** Waits for the row with this subject to show and taps it. */
    public static void click(MessageList list, String subject) {
        if (!idleUntil(() -> row(list, subject) != null, 15000))
            throw new AssertionError("no row " + subject);
        ListView view = list.findViewById(R.id.messagelist);
        MessageRow row = row(list, subject);
        // The row's child index serves as both position and id for the click.
        int position = view.indexOfChild(row);
        view.performItemClick(row, position, position);
        idleUntil(() -> true, 0);
    }

    /** Taps the row with this subject; returns the screen the app starts. */
    public Activity tap(MessageList list, String subject) {
        click(list, subject);
        return started(list);
    }

    /** The next screen the activity started, created as Android would. */
    public static Activity started(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A context menu item of the message list, chosen on the row with this subject. */
    public static void contextItem(MessageList list, String subject, int itemId) {
        // Does not wait: the row must already show, as the callers ensure beforehand.
        MessageRow row = row(list, subject);
        ListView view = list.findViewById(R.id.messagelist);
        int position = view.indexOfChild(row);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        // The activity reads the chosen row from getMenuInfo, which this item answers with the
        // info built above.
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Clicks the positive button of the styled dialog shown last. */
    public static void confirm() {
        if (!idleUntil(() -> styledDialog() != null, 5000))
            throw new AssertionError("no dialog");
        styledDialog().findViewById(R.id.pos_button).performClick();
        idleUntil(() -> true, 0);
    }

    private static Dialog styledDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping dialogs no longer showing and those without a positive button.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.pos_button) != null)
                return shown.get(i);
        return null;
    }

    @Override
    protected void after() {
        // the screens the test opened and the services end (see HostMailApp)
        HostMailApp.closeAll();
    }
}
