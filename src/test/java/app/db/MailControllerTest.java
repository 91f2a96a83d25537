/*
 * Exercises MailController together with the requests and MailService that fill it. Each request
 * gets a hand-built response body through respond, the way Connection hands over a server reply.
 * The test then waits until the database shows the effect. Bodies are written with DataStream in
 * the field order each request reads, and writeNew and refreshHeader fix the layout of a refresh
 * response. setUp stops the controller's work and creates and starts MailService before each test,
 * and tearDown destroys it; requests are built with service.get(), which exists only between the
 * two.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.DefaultFolder;
import app.core.FileHelper;
import app.core.ImageData;
import app.core.MailMessage;
import app.io.DataStream;
import app.net2.Request;
import app.request.FolderStateRequest;
import app.request.MailPollRequest;
import app.request.MessageDeleteRequest;
import app.request.MessageFetchRequest;
import app.request.MessageUpdateRequest;
import app.request.RefreshRequest;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;
import server.StandinServer;
import testsupport.Standin;

/**
 * The local database as the app drives it: account sync, folder refreshes and body loads handed
 * to MailService, the read and favourite flags, deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class MailControllerTest {

    /**
     * The test account's id. account() stores it in ImageData.timestamp, and after syncAccounts
     * the folder lookups find the account under it.
     */
    private static final long ACCOUNT = 7L;

    private ServiceController<MailService> service;
    private MailController db;

    /** A DataStream to write a response body into. */
    static DataStream stream() {
        // Wraps an empty byte buffer; writes collect in its out stream, which respond reads later.
        return StandinServer.codec(new StandinServer.Bytes(new byte[0]));
    }

    /** Hands the bytes written to ds to the request as its response with the code, as Connection does. */
    static void respond(Request request, int code, DataStream ds) throws IOException {
        // The code is set before onResponse, so the request already has it while reading the body;
        // onComplete then ends the exchange.
        request.responseCode = code;
        // Copies what was written into a new readable stream, so the request reads the body from
        // its start. ds must come from stream(), since its current is cast to StandinServer.Bytes.
        request.onResponse(StandinServer.codec(new StandinServer.Bytes(((StandinServer.Bytes) ds.current).out.toByteArray())));
        request.onComplete();
    }

    static void waitFor(BooleanSupplier condition) {
        // Idles for up to 10 s while MailService works, and fails the test if the condition never
        // holds.
        assertTrue(Standin.idleUntil(condition, 10000));
    }

    private static ImageData account(long id, String name) {
        // A listed account: timestamp carries the account id, and type and size are both given 1.
        ImageData a = new ImageData();
        a.timestamp = id;
        a.name = name;
        a.email = "me@example.com";
        a.type = 1;
        a.size = 1;
        return a;
    }

    private static void syncAccounts(ImageData... accounts) {
        Vector<ImageData> list = new Vector<ImageData>();
        for (ImageData a : accounts) {
            list.add(a);
        }
        // The list is taken as the full set of accounts: accounts not in it are removed, as the
        // first test shows.
        AppSettings.syncAccounts(list);
    }

    @Before
    public void setUp() {
        db = MailApp.getMailController();
        // Stops the controller's running work so nothing carries over between tests; then the
        // service is created and given a start command.
        db.stopAll();
        service = Robolectric.buildService(MailService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** A new message of a refresh response: server number, date, flag words. */
    private static void writeNew(DataStream ds, int serverId, long date, int flag, int flag0, String subject) throws IOException {
        // The refresh reads these fields in sequence, so the order must stay: server number, two
        // single bytes, date, both flag words, a long of 9000 plus the number, six empty texts and
        // the subject.
        ds.writeInt(serverId);
        ds.writeBytes(new byte[] { 1 }, 0, 1);
        ds.writeBytes(new byte[] { 2 }, 0, 1);
        ds.writeLong(date);
        ds.writeInt(flag);
        ds.writeInt(flag0);
        ds.writeLong(9000L + serverId);
        for (int i = 0; i < 6; i++) {
            ds.writeText("");
        }
        ds.writeText(subject);
    }

    /** Starts a refresh response (message count 3, loaded and dirty) with the list sizes. */
    private static DataStream refreshHeader(int[] deleted, int oldCount, int newCount) throws IOException {
        DataStream ds = stream();
        // After the deleted numbers, the caller writes oldCount changed entries and then newCount
        // new messages.
        ds.writeInt(3);
        ds.writeInt(3);
        ds.writeInt(deleted.length);
        ds.writeInt(oldCount);
        ds.writeInt(newCount);
        ds.writeInt(0);
        for (int id : deleted) {
            ds.writeInt(id);
        }
        return ds;
    }

    /**
     * Sends the response of a RefreshRequest for the folder through MailService and waits until it
     * is handled. (One new mail notification at a time: Robolectric mixes up overlapping ordered
     * broadcasts to one receiver.)
     */
    private void refresh(DefaultFolder folder, DataStream ds) throws Exception {
        // The folder's last refresh time before this response; the wait below compares the new
        // value against it.
        final long before = db.getFolder(folder.id).lastRefresh;
        RefreshRequest request = new RefreshRequest(folder, service.get());
        respond(request, 100, ds);
        // A 1 ms pause, so that the lastRefresh stored for this response can be greater than
        // before, which the wait needs.
        Thread.sleep(1);
        // done once the folder is stored as refreshed and any new mail notification went out
        waitFor(() -> db.getFolder(folder.id).lastRefresh > before && db.getNewMailCount() == 0);
    }

    private int idOf(int serverId) {
        // Local id of the stored message with this server number; throws NullPointerException if
        // none is stored.
        return db.findMessageById(serverId).id;
    }

    @Test
    public void accountSyncCreatesTheAccountWithItsFiveFoldersAndRemovesUnlistedOnes() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));

        // One account with five folders of types 0 to 4, named in that order.
        assertEquals(1, db.getAccounts(false).size());
        String[] names = { "Inbox", "Sent", "Drafts", "Trash", "Outbox" };
        for (int kind = 0; kind < 5; kind++) {
            assertEquals(names[kind], db.getFolder(ACCOUNT, kind).name);
        }

        // listed again under a new name: updated, no second set of folders
        syncAccounts(account(ACCOUNT, "Office"), account(8L, "Home"));
        assertEquals("Office", db.getAccountName(ACCOUNT));
        assertEquals(5, db.getAccountFolders(ACCOUNT).size());
        // Two accounts now, so two folders of type 0.
        assertEquals(2, db.getFolders(0).size());

        // no longer listed: gone with its folders and messages
        refreshOne(db.getFolder(ACCOUNT, 0), 111, 1);
        syncAccounts(account(8L, "Home"));
        assertNull(db.getAccount(ACCOUNT));
        assertEquals(0, db.getAccountFolders(ACCOUNT).size());
        assertNull(db.findMessageById(111));
        assertEquals(1, db.getAccounts(false).size());
    }

    @Test
    public void refreshStoresNewMessagesAndTheFolderListShowsThem() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DefaultFolder inbox = db.getFolder(ACCOUNT, 0);

        // First refresh: three new messages, with no deleted or changed ones.
        DataStream ds = refreshHeader(new int[0], 0, 3);
        writeNew(ds, 101, 1000L, 0, 1, "first");
        writeNew(ds, 102, 2000L, 3, 3, "second");
        writeNew(ds, 104, 500L, 0, 1, "fourth");
        refresh(inbox, ds);

        // the second refresh lists 101 again (kept once), brings 103, changes the flags of 102
        // and deletes 104
        ds = refreshHeader(new int[] { 104 }, 1, 2);
        // One changed entry: server number 102, its date, and the new flag words 2 and 1.
        ds.writeInt(102);
        ds.writeLong(2000L);
        ds.writeInt(2);
        ds.writeInt(1);
        writeNew(ds, 101, 1000L, 0, 1, "first");
        writeNew(ds, 103, 3000L, 1, 1, "third");
        refresh(inbox, ds);

        // Rows come newest first by date: 103 at 3000, 102 at 2000, 101 at 1000. 104 is gone, and
        // 101, listed twice, is stored once.
        Cursor c = db.getFolderCursor(inbox.id, ACCOUNT, false);
        try {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("third", c.getString(1));
            assertEquals(0, c.getInt(4));
            c.moveToNext();
            assertEquals("second", c.getString(1));
            assertEquals(idOf(102), c.getInt(0));
            // For 102 the row shows values taken from its changed flag words, not the ones it
            // arrived with.
            assertEquals(1, c.getInt(3));
            assertEquals(1, c.getInt(4));
            assertEquals(2000L, c.getLong(5));
            assertEquals(0, c.getInt(6));
            c.moveToNext();
            assertEquals("first", c.getString(1));
        } finally {
            c.close();
        }
    }

    /** Stores one new message of the inbox through a refresh and returns it as the app loads it. */
    private MailMessage refreshOne(DefaultFolder inbox, int serverId, int flag) throws Exception {
        // A refresh carrying just one new message, dated 5000.
        DataStream ds = refreshHeader(new int[0], 0, 1);
        writeNew(ds, serverId, 5000L, flag, 1, "subject " + serverId);
        refresh(inbox, ds);
        return db.getMessage(idOf(serverId));
    }

    @Test
    public void readAndFavouriteMarksReachTheListsAndCounters() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DefaultFolder inbox = db.getFolder(ACCOUNT, 0);
        MailMessage m = refreshOne(inbox, 301, 0);
        // A new message with flag word 0 arrives unread and counts in the account's unread total.
        assertTrue(m.unread);
        assertEquals(1, db.countMessages("isunread", ACCOUNT));

        BusinessLogic.setMailRead(m, false);
        // The favourite mark is set on a freshly loaded copy, so that copy already holds the
        // stored read change.
        BusinessLogic.setFlagged(db.getMessage(m.id), true);

        assertEquals(0, db.countMessages("isunread", ACCOUNT));
        MailMessage stored = db.getMessage(m.id);
        assertFalse(stored.unread);
        assertTrue(stored.favorite);
        assertEquals(inbox.id, stored.folderId);
        // The favourites list holds the message, with column 4 at 0 and column 6 at 1 after the
        // read and favourite changes.
        Cursor c = db.getFavoritesCursor();
        try {
            assertTrue(c.moveToFirst());
            assertEquals(m.id, c.getInt(0));
            assertEquals(0, c.getInt(4));
            assertEquals(1, c.getInt(6));
        } finally {
            c.close();
        }
    }

    @Test
    public void clearedFavouriteStaysStoredOnceTheServerConfirms() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DataStream ds = refreshHeader(new int[0], 0, 1);
        // Flag words 1 and 3 make it arrive as a favourite, so the favourites cursor finds it.
        writeNew(ds, 351, 5000L, 1, 3, "favourite");
        refresh(db.getFolder(ACCOUNT, 0), ds);

        // MessageList's "Clear favorites" on the favourites list: request for folder 2, then
        // unflagged and marked 14 until the server answers
        Cursor c = db.getFavoritesCursor();
        assertTrue(c.moveToFirst());
        MailMessage m = db.getMessage(c.getInt(0));
        c.close();
        // The request is built before the local change, so it sees m.favorite still true and gets
        // 2 as its second argument.
        MessageDeleteRequest request = new MessageDeleteRequest(m, m.favorite ? 2 : 0, 2);
        m.favorite = false;
        m.status = 14;
        db.updateMessage(m);
        // An empty body with code 100: the message keeps favourite off and its status goes back to
        // 0.
        respond(request, 100, stream());

        MailMessage stored = db.getMessage(m.id);
        assertFalse(stored.favorite);
        assertEquals(0, stored.status);
        c = db.getFavoritesCursor();
        assertEquals(0, c.getCount());
        c.close();
    }

    /**
     * Stores a message with one attachment as the app loads it: refresh, body load, attachment
     * download. Returns the downloaded file.
     */
    private File loadWithAttachment(DefaultFolder inbox, int serverId) throws Exception {
        refreshOne(inbox, serverId, 2);

        // the body load MailService starts for the folder
        final MailMessage m = db.getMessagesForFolder(inbox.id, 4).firstElement();
        // Written in the order MessageFetchRequest reads: the server number and header values, the
        // body text, then one attachment entry named report.txt of type text/plain with size 4.
        DataStream ds = stream();
        ds.writeInt(serverId);
        ds.writeInt(10);
        ds.writeInt(1);
        ds.writeString("Ann");
        ds.writeString("ann@example.com");
        ds.writeInt(1);
        ds.writeString("Me");
        ds.writeString("me@example.com");
        ds.writeInt(0);
        ds.writeString("hello body");
        ds.writeInt(1);
        ds.writeInt(1);
        ds.writeText("report.txt");
        ds.writeInt(1);
        ds.writeNullableString("text/plain");
        ds.writeInt(4);
        ds.writeNullableString(null);
        ds.writeNullableString("attachment");
        ds.writeNullableString(null);
        respond(new MessageFetchRequest(m, service.get(), 0, -1, false, false), 100, ds);
        // Status 10 is stored once the service has handled the fetch.
        waitFor(() -> db.getMessage(m.id).status == 10);

        MailMessage loaded = db.getMessage(m.id);
        assertEquals("hello body", loaded.body);
        assertEquals(1, loaded.attachments.length);

        // the attachment's download, which the body load asked for
        ds = stream();
        // Four bytes of file content followed by an empty string; MailPollRequest saves the
        // content as the attachment's file.
        ds.writeBytes(new byte[] { 'd', 'a', 't', 'a' }, 0, 4);
        ds.writeString("");
        respond(new MailPollRequest(loaded, loaded.attachments[0], service.get()), 100, ds);
        // The attachment's uri is set once the file is saved, and the file is named after the
        // attachment.
        waitFor(() -> db.getMessage(m.id).attachments[0].uri != null);
        File file = new File(Uri.parse(db.getMessage(m.id).attachments[0].uri).getPath());
        assertEquals("report.txt", file.getName());
        assertTrue(file.exists());
        return file;
    }

    private static long rows(String table, String column, int messageId) {
        // Counts rows straight from the app's database file, opened read-only and closed after
        // each query.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mobilemail.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(raw, table, column + " = ?", new String[] { "" + messageId });
        } finally {
            raw.close();
        }
    }

    @Test
    public void serverConfirmedDeletionRemovesTheMessageWithItsAttachmentRowsAndFiles() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        File file = loadWithAttachment(db.getFolder(ACCOUNT, 0), 401);
        final int id = idOf(401);
        assertEquals(1, rows("attachments", "messageId", id));

        // deleted by the user (to the trash, status 7), then confirmed by the server
        Vector<Integer> ids = new Vector<Integer>();
        ids.add(id);
        // Marking the message deleted moves it to the trash folder (type 3).
        BusinessLogic.markDeletionByLocalIds(ids, Robolectric.buildActivity(Activity.class).get());
        assertEquals(db.getFolder(ACCOUNT, 3).id, db.getMessage(id).folderId);
        BusinessLogic.checkDeletions(service.get());
        // The folder state answer: one entry for ACCOUNT, listing the confirmed server number 401.
        DataStream ds = stream();
        ds.writeInt(1);
        ds.writeLong(ACCOUNT);
        ds.writeInt(1);
        ds.writeInt(401);
        respond(new FolderStateRequest(1, null, service.get()), 100, ds);
        // Removal runs in the service, so the test waits; then the file, the attachment row and
        // the content row must be gone along with the message.
        waitFor(() -> db.getMessage(id) == null);

        assertFalse(file.exists());
        assertEquals(0, rows("attachments", "messageId", id));
        assertEquals(0, rows("message_content", "msg_localid", id));
    }

    @Test
    public void dailyCleanupSweepsTheSavedAttachmentsOfMessagesTheRefreshListedAsGone() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DefaultFolder inbox = db.getFolder(ACCOUNT, 0);
        File goneFile = loadWithAttachment(inbox, 451);
        File keptFile = loadWithAttachment(inbox, 452);
        int id = idOf(451);

        // A refresh listing 451 as deleted, and nothing else, removes the message and its
        // attachment rows; the saved file is left for the daily cleanup.
        refresh(inbox, refreshHeader(new int[] { 451 }, 0, 0));
        assertNull(db.getMessage(id));
        assertEquals(0, rows("attachments", "messageId", id));

        // MailService's daily check
        FileHelper.cleanAttachmentDirs(BusinessLogic.getExternalFilesPath());
        // Only the file of the gone message is removed; the file of 452, which is still stored,
        // stays.
        assertFalse(goneFile.exists());
        assertTrue(keptFile.exists());
    }

    @Test
    public void sentReplyMarksTheOriginalRepliedInTheList() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DefaultFolder inbox = db.getFolder(ACCOUNT, 0);
        MailMessage original = refreshOne(inbox, 501, 1);

        // the reply as ComposeMail stores it in the outbox (refId: the original's server number)
        MailMessage reply = new MailMessage();
        reply.accountId = ACCOUNT;
        reply.type = 1;
        reply.kind = 1;
        // refId links the reply to the original through the original's server number.
        reply.refId = original.serverId;
        reply.to = "ann@example.com";
        reply.subject = "Re: subject 501";
        reply.body = "fine";
        // Status 2 puts the reply among the messages getMessagesWithStatus(2) returns, which the
        // next step takes it from.
        reply.status = 2;
        reply.folderId = db.getFolder(ACCOUNT, 4).id;
        db.storeMessage(reply);

        // sent as BusinessLogic.sendPendingMails sends it, answered by the server
        MailMessage queued = db.getMessagesWithStatus(2).firstElement();
        // Set to 3 before sending, as the sending code does; the server's answer is a single 0.
        queued.status = 3;
        DataStream ds = stream();
        ds.writeInt(0);
        respond(new MessageUpdateRequest(queued), 100, ds);
        final int sent = db.getFolder(ACCOUNT, 1).id;
        // Handled once the reply is in the sent folder (type 1).
        waitFor(() -> db.getFolderMessageCount(sent) == 1);

        // MessageList passes column 8 to MessageRow.setMessageState: 1 shows the replied icon
        Cursor c = db.getFolderCursor(inbox.id, ACCOUNT, false);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(original.id, c.getInt(0));
            assertEquals(1, c.getInt(8));
        } finally {
            c.close();
        }
    }

    @Test
    public void bodyLoadAnsweredGoneRemovesTheMessageAndFailedMarksItNotToLoadAgain() throws Exception {
        syncAccounts(account(ACCOUNT, "Work"));
        DefaultFolder inbox = db.getFolder(ACCOUNT, 0);
        File file = loadWithAttachment(inbox, 601);
        final int gone = idOf(601);
        // 602 never had its body loaded, so it stays the one message the folder offers for a body
        // load.
        final MailMessage failed = refreshOne(inbox, 602, 0);

        // fetched again (as ShowMail does), the server no longer has it: 217
        respond(new MessageFetchRequest(db.getMessage(gone), service.get(), 0, -1, false, false), 217, stream());
        waitFor(() -> db.getMessage(gone) == null);
        // A 217 answer removes the message together with its saved file and attachment rows.
        assertFalse(file.exists());
        assertEquals(0, rows("attachments", "messageId", gone));

        // any other answer: load failed (12), not offered to the folder's body loads again
        assertEquals(1, db.getMessagesForFolder(inbox.id, 4).size());
        // The one message offered is 602, fetched here with code 300.
        respond(new MessageFetchRequest(db.getMessagesForFolder(inbox.id, 4).firstElement(), service.get(), 0, -1, false, false),
                300, stream());
        waitFor(() -> db.getMessage(failed.id).status == 12);
        assertEquals(0, db.getMessagesForFolder(inbox.id, 4).size());
    }
}
