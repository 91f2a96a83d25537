/*
 * Tests BusinessLogic's static helpers under Robolectric: short date formatting, deletion marking
 * and its server confirmation, folder refresh routing to MailService, email validation and opening
 * the message list. The deletion and refresh tests build folders and messages under one account id
 * in MailApp's MailController. They read what was sent from the application shadow's broadcasts
 * and started services. A test that creates MailService keeps its controller in the field, so the
 * after-method can end it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.db.MailController;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.MessageList;
import at.meldalin.mobilemail.notification.MailService;
import testsupport.Standin;

@RunWith(RobolectricTestRunner.class)
public class BusinessLogicTest {

    /**
     * Account id that every folder and message built here belongs to; the deletion test uses
     * ACCOUNT + 1 as a different account.
     */
    private static final long ACCOUNT = 77;

    /**
     * Set only by tests that create MailService; it stays null otherwise, which the after-method
     * checks.
     */
    private ServiceController<MailService> service;

    /**
     * Ends the service without idling the main looper: Robolectric would still hand it the queued
     * broadcasts after onDestroy unregistered its receiver, starting worker threads that outlive it.
     */
    @After
    public void stopService() {
        if (service != null)
            service.get().onDestroy();
    }

    /** Dates as the message list rows call formatShortDate: today's local day and year of now. */
    @Test
    public void shortDateShowsTimeTodayDayThisYearAndFullDateBefore() {
        // The old default zone is restored in the finally block, because the default zone is
        // shared with later tests in the same JVM.
        TimeZone zone = TimeZone.getDefault();
        // ten hours ahead of UTC: half past midnight here is still yesterday in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            long now = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            // Adding the zone offset (36,000,000 ms at GMT+10) before dividing by 86,400,000
            // counts days in local time. So 00:30 local falls on today and not on the UTC day
            // before.
            long todayEpochDay = (now + calendar.getTimeZone().getOffset(now)) / (24 * 60 * 60 * 1000);
            int currentYear = calendar.get(Calendar.YEAR);

            // 00:30 on today's local date; formatShortDate must give only the time, in the app's
            // time format.
            long earlyToday = at(now, 0, 30);
            assertEquals(DateFormat.getTimeFormat(app).format(new Date(earlyToday)),
                    BusinessLogic.formatShortDate(earlyToday, todayEpochDay, currentYear, calendar, false));

            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(now);
            // Uses 1 January, or 2 January when today is 1 January, so the date lies in this year
            // but is never today; it must show as month and day.
            int dayOfMonth = day.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1;
            day.set(currentYear, Calendar.JANUARY, dayOfMonth, 12, 0);
            assertEquals("Jan " + dayOfMonth,
                    BusinessLogic.formatShortDate(day.getTimeInMillis(), todayEpochDay, currentYear, calendar, false));

            // A date in an earlier year falls back to the full short date: 5 March 2019 gives
            // 3/5/19.
            day.set(2019, Calendar.MARCH, 5, 15, 45);
            Date older = day.getTime();
            assertEquals("3/5/19", BusinessLogic.formatShortDate(older.getTime(), todayEpochDay, currentYear, calendar, false));
            // the feed rows add the time
            assertEquals("3/5/19 " + DateFormat.getTimeFormat(app).format(older),
                    BusinessLogic.formatShortDate(older.getTime(), todayEpochDay, currentYear, calendar, true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Returns the instant on day's local date at the given hour and minute; seconds and
     * milliseconds are kept from day.
     */
    private static long at(long day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /**
     * A deleted mail moves to the trash marked 7 and MailService is told; it leaves the database
     * only when the server confirms its number, and only that one.
     */
    @Test
    public void deletedMailLeavesOnlyWhenTheServerConfirmsIt() {
        MailController db = MailApp.getMailController();
        DefaultFolder inbox = folder(db, 0);
        DefaultFolder trash = folder(db, 3);
        MailMessage confirmed = message(db, inbox, 501);
        MailMessage kept = message(db, inbox, 502);
        service = Robolectric.buildService(MailService.class).create();
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();

        // Marks both messages for deletion by their local ids.
        BusinessLogic.markDeletionByLocalIds(new Vector<Integer>(Arrays.asList(confirmed.id, kept.id)), screen);

        // Each marked message gets status 7 and the trash folder's id, and an APP_DELETEMAIL
        // broadcast goes out that the created service has a receiver for.
        MailMessage marked = db.getMessage(confirmed.id);
        assertEquals(7, marked.status);
        assertEquals(trash.id, marked.folderId);
        Intent told = lastBroadcast();
        assertEquals("at.meldalin.mobilemail.APP_DELETEMAIL", told.getAction());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(told).isEmpty());

        // what the service does on that broadcast, then the server's answer as FolderStateRequest reads it
        BusinessLogic.checkDeletions(service.get());
        // The server's answer as a map from account id to server numbers. 501 matches confirmed,
        // 999 matches no message, and 502 is filed under another account, so it must not touch
        // kept.
        Hashtable<Long, Hashtable<Integer, Integer>> counts = new Hashtable<Long, Hashtable<Integer, Integer>>();
        BusinessLogic.addPendingDeletion(ACCOUNT, 501, counts);
        BusinessLogic.addPendingDeletion(ACCOUNT, 999, counts);
        BusinessLogic.addPendingDeletion(ACCOUNT + 1, 502, counts);

        // Only one stored message matches both the account and the number in counts, so exactly
        // one is removed, and kept keeps status 7.
        assertEquals(1, BusinessLogic.removeDeletedMessages(counts));
        assertNull(db.getMessage(confirmed.id));
        assertEquals(7, db.getMessage(kept.id).status);
    }

    /**
     * Inserts a folder of the given type for ACCOUNT; callers read folder.id after insertFolder
     * has stored it.
     */
    private static DefaultFolder folder(MailController db, int kind) {
        DefaultFolder folder = new DefaultFolder();
        folder.accountId = ACCOUNT;
        folder.type = kind;
        folder.name = "folder" + kind;
        folder.path = folder.name;
        db.insertFolder(folder);
        return folder;
    }

    /**
     * Stores a dated message with the given server number in the folder; callers read m.id after
     * storeMessage.
     */
    private static MailMessage message(MailController db, DefaultFolder folder, int serverId) {
        MailMessage m = new MailMessage();
        m.accountId = ACCOUNT;
        m.folderId = folder.id;
        m.serverId = serverId;
        m.subject = "mail " + serverId;
        m.date = System.currentTimeMillis();
        db.storeMessage(m);
        return m;
    }

    /**
     * The last broadcast the application sent; at least one must have been sent, or get(-1)
     * throws.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Without MailService the refresh starts it for a full sync; with it running the folder's
     * refresh goes to the service's receiver with the ids it reads.
     */
    @Test
    public void refreshFolderStartsOrTellsMailService() {
        Application app = RuntimeEnvironment.getApplication();
        DefaultFolder inbox = folder(MailApp.getMailController(), 0);
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();

        // Clears earlier starts, so that getNextStartedService returns the one this refresh
        // causes.
        shadowOf(app).clearStartedServices();
        // No MailService exists yet, so refreshFolder starts it with type 1 in the intent.
        BusinessLogic.refreshFolder(screen, inbox, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MailService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("type", -1));

        // Once the service is created, the same call broadcasts APP_REFRESH with the account and
        // folder ids instead, and the service has a receiver registered for it.
        service = Robolectric.buildService(MailService.class).create();
        BusinessLogic.refreshFolder(screen, inbox, true);
        Intent refresh = lastBroadcast();
        assertEquals("at.meldalin.mobilemail.APP_REFRESH", refresh.getAction());
        assertEquals(ACCOUNT, refresh.getExtras().getLong("accountID", -1));
        assertEquals(inbox.id, refresh.getExtras().getInt("folderID", -1));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).isEmpty());
    }

    @Test
    public void isValidEmailTakesOnlyWholeAddresses() {
        // Each case passes its input as the failure message, so a failing address is named in the
        // report.
        for (String good : new String[] { "joe@example.com", "first.last+tag@mail.example.co.uk", "a_b-c@x-y.org" })
            assertTrue(good, BusinessLogic.isValidEmail(good));
        // Rejected inputs include null and empty, a missing local or domain part, a domain without
        // a dot, a doubled at sign, a space, and a display name in angle brackets; null must not
        // throw.
        for (String bad : new String[] { null, "", "joe", "joe@", "@example.com", "joe@example", "joe@@example.com",
                "joe smith@example.com", "Joe <joe@example.com>" })
            assertFalse(String.valueOf(bad), BusinessLogic.isValidEmail(bad));
    }

    /** The list opened from the accounts overview shows the account it was opened for. */
    @Test
    public void openMessageListStartsTheListOfTheAccount() {
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();

        BusinessLogic.openMessageList(screen, 0, ACCOUNT, "Work mail", true);

        // The started intent must target MessageList with CLEAR_TOP set.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageList.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The header label may be set only after setup, so the test idles up to 5 s for the
        // account name before asserting it.
        MessageList list = Robolectric.buildActivity(MessageList.class, intent).setup().get();
        TextView label = (TextView) list.findViewById(R.id.headerView).findViewById(R.id.headerview_label);
        Standin.idleUntil(() -> "Work mail".contentEquals(label.getText()), 5000);
        assertEquals("Work mail", label.getText().toString());
    }
}
