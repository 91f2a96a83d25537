package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.core.AccountSettings2;
import app.core.AppSettings;
import app.core.Attachment2;
import app.core.BitFlags;
import app.core.BusinessLogic;
import app.core.DefaultFolder;
import app.core.ImageData;
import app.core.MailMessage;
import app.core.ProviderInfo;

/**
 * Reads and writes the local database that MailDatabaseHelper creates: accounts, their folders,
 * messages with their content and attachments, notification settings, the splash image and the
 * provider logos. MailApp.getMailController() hands out the one open instance.
 */
public class MailController {

    private static final String DB_NAME = "mobilemail.db";
    /**
     * SQLiteOpenHelper compares this with the version of the stored file. Raising it makes the
     * helper run its upgrade step on the next open.
     */
    private static final int DB_VERSION = 1;

    /**
     * Columns of every message list cursor, by position: 0 id, 1 subject, 2 sender names (the
     * recipient names in lists of own mail), 3 attachment flag, 4 unread, 5 date, 6 favourite,
     * 7 message type, 8 forwarded/replied or playing state, 9 server number, 10 contact name,
     * 11 account id, 12 recipient addresses, 13 and 14 text, 15 sender names, 16 sender address,
     * 17 cc addresses.
     */
    private static final String LIST_COLUMNS = "id AS _id,subject,%s,hasAttachment,isunread,date,isFav,msgType,stateForwardedReplied,"
            + "serverId,contactname,accountId,to_mailList,text_content,text_content,sender,senderMail,cc_mailList";

    /** Columns of a social thread: 0 id, 1 text, 2 sender, 4 unread, 5 date, 6 starred, 7 type, 11 contact id, 12 contact name. */
    private static final String THREAD_COLUMNS = "id AS _id,text_content,sender,hasAttachment,isunread,date,isFav,msgType,status,"
            + "senderMail,accountId,contactrowid,contactname";

    /**
     * id DESC gives a fixed order to messages with the same date. getAdjacentMessageIds steps
     * through (date, id) in the same way, so the two must stay in step.
     */
    private static final String LIST_ORDER = " ORDER BY date DESC, id DESC";

    private final MailDatabaseHelper helper;
    private SQLiteDatabase db;

    public MailController(Context context) {
        helper = new MailDatabaseHelper(context, DB_NAME, null, DB_VERSION);
    }

    public boolean isOpen() {
        // db is null before open() and after close(). Every other method needs open() to have been
        // called first.
        return db != null && db.isOpen();
    }

    public void open() {
        // This may create the database file on first use.
        db = helper.getWritableDatabase();
    }

    public void close() {
        // db is set to null so that isOpen() reports false afterwards.
        helper.close();
        db = null;
    }

    /**
     * Removes all locally stored data, for a device reported stolen or a new installation id.
     */
    public void stopAll() {
        // Each table is cleared on its own, with no transaction. A failure part way through leaves
        // the earlier tables empty and the later ones untouched.
        String[] tables = { "accounts", "folders", "messages", "message_content", "attachments",
                "notifsettings", "errorreports", "dynsplashinfo", "teaseredprovsinfo" };
        for (String table : tables) {
            db.delete(table, null, null);
        }
    }

    // ----- accounts -----

    public Cursor getAccountsCursor() {
        return db.rawQuery("SELECT id AS _id,* FROM accounts ORDER BY id", null);
    }

    public ImageData readAccount(Cursor c) {
        // Returns null when the cursor is not on a row, so a caller can pass a cursor it has not
        // moved yet.
        if (c == null || c.isBeforeFirst() || c.isAfterLast()) {
            return null;
        }
        ImageData account = new ImageData();
        // The server account id is held in timestamp. Every other account query and update finds
        // the row by this value (serverId = ?).
        account.timestamp = c.getLong(c.getColumnIndexOrThrow("serverId"));
        account.name = c.getString(c.getColumnIndexOrThrow("name"));
        account.height = c.getInt(c.getColumnIndexOrThrow("lictype"));
        account.quality = c.getInt(c.getColumnIndexOrThrow("contactType"));
        account.valid = c.getInt(c.getColumnIndexOrThrow("contactsOn")) == 1;
        account.email = c.getString(c.getColumnIndexOrThrow("mailAddress"));
        account.cached = c.getInt(c.getColumnIndexOrThrow("reducedRR")) == 1;
        account.imageBytes = c.getBlob(c.getColumnIndexOrThrow("iconContent"));
        account.type = c.getInt(c.getColumnIndexOrThrow("msgType"));
        account.size = c.getInt(c.getColumnIndexOrThrow("protocol"));
        account.thumbnailBytes = c.getBlob(c.getColumnIndexOrThrow("iconHash"));
        return account;
    }

    /**
     * All accounts in the order they were added. withIcon false leaves imageBytes null.
     */
    public Vector<ImageData> getAccounts(boolean withIcon) {
        Vector<ImageData> accounts = new Vector<ImageData>();
        Cursor c = getAccountsCursor();
        try {
            while (c.moveToNext()) {
                ImageData account = readAccount(c);
                // The blob has already been read from the cursor at this point. It is only dropped
                // from the result.
                if (!withIcon) {
                    account.imageBytes = null;
                }
                accounts.add(account);
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    /**
     * The account with the given server account id, or null.
     */
    public ImageData getAccount(long accountId) {
        Cursor c = db.rawQuery("SELECT id AS _id,* FROM accounts WHERE serverId = ?", args(accountId));
        try {
            // If several rows share the server id, only the first one is read.
            return c.moveToFirst() ? readAccount(c) : null;
        } finally {
            c.close();
        }
    }

    public int getAccountCount() {
        return queryInt("SELECT COUNT(*) FROM accounts", null, 0);
    }

    /**
     * The licence type of the account (AccountType), -1 if there is no such account.
     */
    public int getAccountType(long accountId) {
        // The -1 fallback also covers a stored NULL, because queryInt returns the fallback for
        // NULL.
        return queryInt("SELECT lictype FROM accounts WHERE serverId = ?", args(accountId), -1);
    }

    public String getAccountName(long accountId) {
        return queryString("SELECT name FROM accounts WHERE serverId = ?", args(accountId));
    }

    public void insertAccount(ImageData account) {
        db.insert("accounts", null, accountValues(account));
    }

    public void updateAccount(ImageData account) {
        db.update("accounts", accountValues(account), "serverId = ?", args(account.timestamp));
    }

    public void updateAccountName(long accountId, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        db.update("accounts", v, "serverId = ?", args(accountId));
    }

    /**
     * Stores the account's picture and the hash the server sent with it.
     */
    public void storeImage(ImageData account) {
        ContentValues v = new ContentValues();
        // Null values are written here and clear the columns. accountValues skips null blobs
        // instead.
        v.put("iconContent", account.imageBytes);
        v.put("iconHash", account.thumbnailBytes);
        db.update("accounts", v, "serverId = ?", args(account.timestamp));
    }

    private static ContentValues accountValues(ImageData account) {
        ContentValues v = new ContentValues();
        v.put("serverId", account.timestamp);
        v.put("name", account.name);
        v.put("lictype", account.height);
        v.put("contactType", account.quality);
        v.put("contactsOn", account.valid ? 1 : 0);
        v.put("mailAddress", account.email);
        v.put("reducedRR", account.cached ? 1 : 0);
        v.put("msgType", account.type);
        v.put("protocol", account.size);
        // Null blobs are left out, so updateAccount keeps the stored picture and hash.
        if (account.imageBytes != null) {
            v.put("iconContent", account.imageBytes);
        }
        if (account.thumbnailBytes != null) {
            v.put("iconHash", account.thumbnailBytes);
        }
        return v;
    }

    /**
     * Stores the account's notification settings, replacing the ones stored before.
     */
    public void saveSettings(long accountId, AccountSettings2 settings) {
        ContentValues v = new ContentValues();
        v.put("accountId", accountId);
        v.put("ntfOn", settings.notificationsOn ? 1 : 0);
        v.put("pRegOn", settings.autoSave ? 1 : 0);
        v.put("fromHour", settings.fromHour);
        v.put("tillHour", settings.tillHour);
        v.put("atmostHours", settings.atMostHours);
        // A null weekday set is stored as mask 0.
        v.put("weekdaymask", settings.weekdays != null ? settings.weekdays.getFlags() : 0);
        v.put("soundOn", settings.soundOn ? 1 : 0);
        v.put("vibrationOn", settings.vibrationOn ? 1 : 0);
        // Update first, and insert only when no row matched. This keeps one row per account as
        // long as this method is the only writer.
        if (db.update("notifsettings", v, "accountId = ?", args(accountId)) == 0) {
            db.insert("notifsettings", null, v);
        }
    }

    /**
     * The account's stored notification settings, or null when none are stored.
     */
    public AccountSettings2 getSettings(long accountId) {
        Cursor c = db.query("notifsettings", null, "accountId = ?", args(accountId), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            AccountSettings2 settings = new AccountSettings2();
            settings.notificationsOn = c.getInt(c.getColumnIndexOrThrow("ntfOn")) == 1;
            settings.autoSave = c.getInt(c.getColumnIndexOrThrow("pRegOn")) == 1;
            settings.fromHour = c.getInt(c.getColumnIndexOrThrow("fromHour"));
            settings.tillHour = c.getInt(c.getColumnIndexOrThrow("tillHour"));
            settings.atMostHours = c.getInt(c.getColumnIndexOrThrow("atmostHours"));
            settings.weekdays = new BitFlags(c.getInt(c.getColumnIndexOrThrow("weekdaymask")));
            settings.soundOn = c.getInt(c.getColumnIndexOrThrow("soundOn")) == 1;
            settings.vibrationOn = c.getInt(c.getColumnIndexOrThrow("vibrationOn")) == 1;
            return settings;
        } finally {
            c.close();
        }
    }

    // ----- folders -----

    public void insertFolder(DefaultFolder folder) {
        // insert returns -1 on failure, and that value then becomes the folder id.
        folder.id = (int) db.insert("folders", null, folderValues(folder));
    }

    /**
     * Stores when the folder was last viewed and refreshed.
     */
    public void updateFolder(DefaultFolder folder) {
        // Every column is written, not only the two dates, so the folder's other fields must be
        // current.
        db.update("folders", folderValues(folder), "id = ?", args(folder.id));
    }

    private static ContentValues folderValues(DefaultFolder folder) {
        ContentValues v = new ContentValues();
        v.put("accountId", folder.accountId);
        v.put("path", folder.path);
        v.put("name", folder.name);
        v.put("type", folder.type);
        v.put("lastviewed", folder.lastViewed);
        v.put("lastRefresh", folder.lastRefresh);
        v.put("msgType", folder.msgType);
        return v;
    }

    private static DefaultFolder readFolder(Cursor c) {
        DefaultFolder folder = new DefaultFolder();
        folder.id = c.getInt(c.getColumnIndexOrThrow("id"));
        folder.accountId = c.getLong(c.getColumnIndexOrThrow("accountId"));
        folder.path = c.getString(c.getColumnIndexOrThrow("path"));
        folder.name = c.getString(c.getColumnIndexOrThrow("name"));
        folder.type = c.getInt(c.getColumnIndexOrThrow("type"));
        folder.lastViewed = c.getLong(c.getColumnIndexOrThrow("lastviewed"));
        folder.lastRefresh = c.getLong(c.getColumnIndexOrThrow("lastRefresh"));
        folder.msgType = c.getInt(c.getColumnIndexOrThrow("msgType"));
        return folder;
    }

    private Vector<DefaultFolder> queryFolders(String where, String[] args) {
        Vector<DefaultFolder> folders = new Vector<DefaultFolder>();
        // where is pasted into the SQL text. Callers pass fixed conditions with ? placeholders and
        // put the values in args.
        Cursor c = db.rawQuery("SELECT * FROM folders WHERE " + where + " ORDER BY id", args);
        try {
            while (c.moveToNext()) {
                folders.add(readFolder(c));
            }
        } finally {
            c.close();
        }
        return folders;
    }

    /**
     * The account's folder of the given kind (0 inbox, 1 sent, 2 drafts, 3 trash, 4 outgoing), or null.
     */
    public DefaultFolder getFolder(long accountId, int kind) {
        Vector<DefaultFolder> folders = queryFolders("accountId = ? AND type = ?", args(accountId, kind));
        // If several folders match, the one with the lowest id wins.
        return folders.isEmpty() ? null : folders.firstElement();
    }

    public DefaultFolder getFolder(int folderId) {
        Vector<DefaultFolder> folders = queryFolders("id = ?", args(folderId));
        return folders.isEmpty() ? null : folders.firstElement();
    }

    /**
     * The folders of the given kind of all accounts.
     */
    public Vector<DefaultFolder> getFolders(int kind) {
        return queryFolders("type = ?", args(kind));
    }

    public Vector<DefaultFolder> getAccountFolders(long accountId) {
        return queryFolders("accountId = ?", args(accountId));
    }

    public int getFolderMessageCount(int folderId) {
        return queryInt("SELECT COUNT(*) FROM messages WHERE folderId = ?", args(folderId), 0);
    }

    /**
     * The number of messages in the folders of the given kind of all accounts.
     */
    public int getMainFolderMessageCount(int kind) {
        return queryInt("SELECT COUNT(*) FROM messages WHERE folderId IN (SELECT id FROM folders WHERE type = ?)",
                args(kind), 0);
    }

    /**
     * Pairs {server message number, flags version} of the folder's messages, sent with a refresh.
     */
    public int[][] getFolderFlags(DefaultFolder folder) {
        // Rows without a positive server number are left out of the pairs.
        Cursor c = db.rawQuery("SELECT serverId, flagsversion FROM messages WHERE folderId = ? AND serverId > 0",
                args(folder.id));
        try {
            // The array is sized from getCount() before the rows are read, so it is never resized.
            int[][] flags = new int[c.getCount()][];
            for (int i = 0; c.moveToNext(); i++) {
                flags[i] = new int[] { c.getInt(0), c.getInt(1) };
            }
            return flags;
        } finally {
            c.close();
        }
    }

    // ----- messages -----

    /**
     * The message with its content and attachments, or null.
     */
    public MailMessage getMessage(int id) {
        Cursor c = db.rawQuery("SELECT * FROM messages WHERE id = ?", args(id));
        MailMessage m;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            m = readMessage(c);
        } finally {
            c.close();
        }
        // The body from message_content replaces the text_content copy in the row, but only when a
        // content row exists.
        String content = queryString("SELECT text_content FROM message_content WHERE msg_localid = ?", args(id));
        if (content != null) {
            m.body = content;
        }
        m.attachments = getAttachments(id);
        return m;
    }

    /**
     * The message with this server message number, or null.
     */
    public MailMessage findMessageById(int serverId) {
        // With no match, -1 is passed to getMessage.
        return getMessage(queryInt("SELECT id FROM messages WHERE serverId = ?", args(serverId), -1));
    }

    /**
     * Whether a message with this server message number is stored.
     */
    public boolean hasMessage(int serverId) {
        return queryInt("SELECT COUNT(*) FROM messages WHERE serverId = ?", args(serverId), 0) > 0;
    }

    public String getSubject(int id) {
        return queryString("SELECT subject FROM messages WHERE id = ?", args(id));
    }

    public String getRecipientNames(int id) {
        return queryString("SELECT to_nameList FROM messages WHERE id = ?", args(id));
    }

    /**
     * Inserts the message, or replaces the row with its id, together with its content and
     * attachments. A new id is written back into the message.
     */
    public void storeMessage(MailMessage m) {
        ContentValues v = messageValues(m, true);
        // Giving a positive id makes CONFLICT_REPLACE overwrite that row. Without one, SQLite
        // assigns a new id.
        if (m.id > 0) {
            v.put("id", m.id);
        }
        // Every store resets notified to 0, so a replaced message can be notified again.
        v.put("headerLoaded", 1);
        v.put("notified", 0);
        v.put("isnew", m.pendingRead || m.unread ? 1 : 0);
        // insertWithOnConflict returns -1 on failure. That -1 is kept as the id and used by
        // saveContent.
        m.id = (int) db.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        saveContent(m);
    }

    /**
     * Writes the whole message back, with its content and attachments. The folder is written
     * only with withFolder, so a body that arrives after a move does not undo the move.
     */
    public void saveMessage(MailMessage m, boolean withFolder) {
        // With withFolder false, the folderId column keeps its stored value.
        db.update("messages", messageValues(m, withFolder), "id = ?", args(m.id));
        saveContent(m);
    }

    /**
     * Writes the row fields of the message, without its content and attachments.
     */
    public void updateMessage(MailMessage m) {
        ContentValues v = messageValues(m, true);
        // Unlike storeMessage, isnew follows pendingRead alone, not unread.
        v.put("isnew", m.pendingRead ? 1 : 0);
        db.update("messages", v, "id = ?", args(m.id));
    }

    /**
     * Takes the flags of a message the server listed again, found by its server message number.
     */
    public void addMessage(MailMessage m) {
        ContentValues v = new ContentValues();
        v.put("isunread", m.unread ? 1 : 0);
        v.put("hasAttachment", m.hasAttachments ? 1 : 0);
        v.put("dateDeleted", m.deleted ? 1 : 0);
        v.put("isFav", m.favorite ? 1 : 0);
        // Matches on serverId only, so every row carrying that number is updated, in any folder or
        // account.
        db.update("messages", v, "serverId = ?", args(m.serverId));
    }

    public void updateMessageStatus(MailMessage m) {
        ContentValues v = new ContentValues();
        v.put("status", m.status);
        v.put("isunread", m.unread ? 1 : 0);
        v.put("isnew", m.pendingRead ? 1 : 0);
        db.update("messages", v, "id = ?", args(m.id));
    }

    public void updateImagesLoaded(MailMessage m) {
        ContentValues v = new ContentValues();
        v.put("loadHtmlPicsClicked", m.imagesLoaded ? 1 : 0);
        db.update("messages", v, "id = ?", args(m.id));
    }

    /**
     * Stores the contact found for the sender.
     */
    public void updateSender(MailMessage m) {
        ContentValues v = new ContentValues();
        v.put("contactrowid", m.senderId);
        v.put("contactlookupkey", m.senderAddress);
        v.put("contactname", m.senderName);
        v.put("isInMainInbox", m.initial ? 1 : 0);
        db.update("messages", v, "id = ?", args(m.id));
    }

    /**
     * Puts a social message into the thread of the earlier messages exchanged with the same
     * person in the same account: the thread id is the id of the first of them.
     */
    public void updateSpecial(MailMessage m) {
        // MIN(id) picks the earliest matching message. For example, earlier rows 5, 9 and 12 with
        // the same person give thread 5. With no match, MIN is NULL and the message's own id is
        // used. A null from becomes the text "null".
        m.threadId = queryInt("SELECT MIN(id) FROM messages WHERE accountId = ? AND msgType = ? AND (senderMail = ? OR to_mailList = ?)",
                new String[] { String.valueOf(m.accountId), String.valueOf(m.type), String.valueOf(m.from), String.valueOf(m.from) }, m.id);
        ContentValues v = new ContentValues();
        v.put("threadreplies", m.threadId);
        db.update("messages", v, "id = ?", args(m.id));
    }

    /**
     * Deletes the messages; the on_msg_delete trigger removes their content and attachments.
     */
    public void removeMessages(int[] ids) {
        if (ids == null) {
            return;
        }
        // A single transaction, so the deletes are committed together or not at all.
        db.beginTransaction();
        try {
            for (int id : ids) {
                db.delete("messages", "id = ?", args(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues messageValues(MailMessage m, boolean withFolder) {
        ContentValues v = new ContentValues();
        v.put("serverId", m.serverId);
        v.put("accountId", m.accountId);
        if (withFolder) {
            v.put("folderId", m.folderId);
        }
        v.put("status", m.status);
        v.put("subject", m.subject);
        v.put("date", m.date);
        v.put("sender", m.sender);
        v.put("senderMail", m.from);
        v.put("to_nameList", m.displayTo);
        v.put("to_mailList", m.to);
        v.put("cc_nameList", m.displayCc);
        v.put("cc_mailList", m.cc);
        v.put("contenttype", m.bodyType);
        // The body goes into the row here, and saveContent also stores it in message_content.
        v.put("text_content", m.body);
        v.put("hasAttachment", m.hasAttachments ? 1 : 0);
        v.put("fullyLoaded", m.fullyLoaded ? 1 : 0);
        v.put("sendtype", m.kind);
        v.put("isunread", m.unread ? 1 : 0);
        // Set on every write from this map, not taken from the message.
        v.put("lastupdate", System.currentTimeMillis());
        v.put("parentserverId", m.remoteId);
        v.put("retries", m.retryCount);
        v.put("totalsize", m.totalSize);
        v.put("hasbody", m.hasBody ? 1 : 0);
        v.put("mailparseversion", m.parseVersion);
        v.put("isFav", m.favorite ? 1 : 0);
        v.put("flagsversion", m.flags);
        v.put("msgType", m.type);
        v.put("loadHtmlPicsClicked", m.imagesLoaded ? 1 : 0);
        v.put("stateForwardedReplied", m.accountKind);
        v.put("dateDeleted", m.deleted ? 1 : 0);
        v.put("contactrowid", m.senderId);
        v.put("contactlookupkey", m.senderAddress);
        v.put("contactname", m.senderName);
        v.put("isInMainInbox", m.initial ? 1 : 0);
        v.put("threadreplies", m.threadId);
        v.put("inreplyto", m.refId);
        return v;
    }

    private static MailMessage readMessage(Cursor c) {
        MailMessage m = new MailMessage();
        // Columns are found by name, so their order in the table does not matter. A missing column
        // throws IllegalArgumentException.
        m.id = c.getInt(c.getColumnIndexOrThrow("id"));
        m.serverId = c.getInt(c.getColumnIndexOrThrow("serverId"));
        m.accountId = c.getLong(c.getColumnIndexOrThrow("accountId"));
        m.folderId = c.getInt(c.getColumnIndexOrThrow("folderId"));
        m.status = c.getInt(c.getColumnIndexOrThrow("status"));
        m.subject = c.getString(c.getColumnIndexOrThrow("subject"));
        m.date = c.getLong(c.getColumnIndexOrThrow("date"));
        m.sender = c.getString(c.getColumnIndexOrThrow("sender"));
        m.from = c.getString(c.getColumnIndexOrThrow("senderMail"));
        m.displayTo = c.getString(c.getColumnIndexOrThrow("to_nameList"));
        m.to = c.getString(c.getColumnIndexOrThrow("to_mailList"));
        m.displayCc = c.getString(c.getColumnIndexOrThrow("cc_nameList"));
        m.cc = c.getString(c.getColumnIndexOrThrow("cc_mailList"));
        m.bodyType = c.getInt(c.getColumnIndexOrThrow("contenttype"));
        m.body = c.getString(c.getColumnIndexOrThrow("text_content"));
        m.hasAttachments = c.getInt(c.getColumnIndexOrThrow("hasAttachment")) == 1;
        m.fullyLoaded = c.getInt(c.getColumnIndexOrThrow("fullyLoaded")) == 1;
        m.kind = c.getInt(c.getColumnIndexOrThrow("sendtype"));
        m.unread = c.getInt(c.getColumnIndexOrThrow("isunread")) == 1;
        m.remoteId = c.getLong(c.getColumnIndexOrThrow("parentserverId"));
        m.pendingRead = c.getInt(c.getColumnIndexOrThrow("isnew")) == 1;
        m.retryCount = c.getInt(c.getColumnIndexOrThrow("retries"));
        m.totalSize = c.getInt(c.getColumnIndexOrThrow("totalsize"));
        m.hasBody = c.getInt(c.getColumnIndexOrThrow("hasbody")) == 1;
        m.parseVersion = c.getInt(c.getColumnIndexOrThrow("mailparseversion"));
        m.favorite = c.getInt(c.getColumnIndexOrThrow("isFav")) == 1;
        m.flags = c.getInt(c.getColumnIndexOrThrow("flagsversion"));
        m.type = c.getInt(c.getColumnIndexOrThrow("msgType"));
        m.imagesLoaded = c.getInt(c.getColumnIndexOrThrow("loadHtmlPicsClicked")) == 1;
        m.accountKind = c.getInt(c.getColumnIndexOrThrow("stateForwardedReplied"));
        m.deleted = c.getInt(c.getColumnIndexOrThrow("dateDeleted")) == 1;
        m.senderId = c.getLong(c.getColumnIndexOrThrow("contactrowid"));
        m.senderAddress = c.getString(c.getColumnIndexOrThrow("contactlookupkey"));
        m.senderName = c.getString(c.getColumnIndexOrThrow("contactname"));
        m.initial = c.getInt(c.getColumnIndexOrThrow("isInMainInbox")) == 1;
        m.threadId = c.getInt(c.getColumnIndexOrThrow("threadreplies"));
        m.refId = c.getInt(c.getColumnIndexOrThrow("inreplyto"));
        return m;
    }

    /**
     * Replaces the stored content and attachments of the message with the ones it carries.
     * Attachments get their new ids and the message id written back.
     */
    private void saveContent(MailMessage m) {
        db.beginTransaction();
        try {
            // The old content row is always removed. A null body leaves none, and getMessage then
            // falls back to the row's text_content.
            db.delete("message_content", "msg_localid = ?", args(m.id));
            if (m.body != null) {
                ContentValues v = new ContentValues();
                v.put("msg_localid", m.id);
                v.put("text_content", m.body);
                db.insert("message_content", null, v);
            }
            // Attachments are replaced only when the message carries an array. An empty array
            // removes all of them.
            if (m.attachments != null) {
                db.delete("attachments", "messageId = ?", args(m.id));
                for (Attachment2 a : m.attachments) {
                    a.messageId = m.id;
                    ContentValues v = attachmentValues(a);
                    // Attachments that were already stored keep their ids, so stored references to
                    // them still find them.
                    if (a.id > 0) {
                        v.put("id", a.id);
                    }
                    a.id = (int) db.insert("attachments", null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ----- message lists -----

    /**
     * The messages in the folders of the given kind of all accounts. showRecipients puts the
     * recipient names in column 2 (lists of own mail); mainInboxOnly leaves out messages that
     * are not in the main inbox.
     */
    public Cursor getMessageCursor(int kind, boolean showRecipients, boolean mainInboxOnly) {
        return listCursor(showRecipients, "folderId IN (SELECT id FROM folders WHERE type = ?)"
                + (mainInboxOnly ? " AND isInMainInbox = 1" : ""), args(kind));
    }

    public Cursor getFolderCursor(int folderId, long accountId, boolean showRecipients) {
        return listCursor(showRecipients, "folderId = ? AND accountId = ?", args(folderId, accountId));
    }

    public Cursor getFavoritesCursor() {
        return listCursor(false, "isFav = 1", null);
    }

    /**
     * Facebook and Twitter messages in the inboxes of all accounts.
     */
    public Cursor getSocialInboxCursor() {
        return listCursor(false, "msgType IN (2,3) AND folderId IN (SELECT id FROM folders WHERE type = 0)", null);
    }

    public Cursor getUnreadInboxMessages() {
        return listCursor(false, "isunread = 1 AND folderId IN (SELECT id FROM folders WHERE type = 0)", null);
    }

    /**
     * The messages of one social thread, oldest first.
     */
    public Cursor getThreadCursor(int threadId) {
        // The thread id is the MIN(id) written by updateSpecial, so the first message of a thread
        // matches itself.
        return db.rawQuery("SELECT " + THREAD_COLUMNS + " FROM messages WHERE threadreplies = ? ORDER BY date, id", args(threadId));
    }

    private Cursor listCursor(boolean showRecipients, String where, String[] args) {
        // Column 2 becomes to_nameList or sender. All other column positions stay fixed.
        String columns = String.format(LIST_COLUMNS, showRecipients ? "to_nameList" : "sender");
        return db.rawQuery("SELECT " + columns + " FROM messages WHERE " + where + LIST_ORDER, args);
    }

    /**
     * Up to max messages of the folder whose body is still to be loaded, newest first.
     */
    public Vector<MailMessage> getMessagesForFolder(int folderId, int max) {
        Vector<MailMessage> messages = new Vector<MailMessage>();
        // Rows with status 9, 10 or 12 are skipped. max is passed as the LIMIT text.
        Cursor c = db.query("messages", null, "folderId = ? AND fullyLoaded = 0 AND status NOT IN (9,10,12)",
                args(folderId), null, null, "date DESC", Integer.toString(max));
        try {
            while (c.moveToNext()) {
                messages.add(readMessage(c));
            }
        } finally {
            c.close();
        }
        return messages;
    }

    /**
     * The {id, type} of the message before (newer, previous true) or after the given one in the
     * list of the given type, or {-1, -1}.
     */
    public int[] getAdjacentMessageIds(MailMessage m, boolean previous, int listType) {
        List<String> args = new ArrayList<String>();
        String where;
        switch (listType) {
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
                where = "folderId IN (SELECT id FROM folders WHERE type = ?)" + (listType == 1 ? " AND isInMainInbox = 1" : "");
                // List type 1 is the inbox (kind 0) restricted to the main inbox. Types 11 to 14
                // map to folder kinds 1 to 4; for example, 13 gives kind 3.
                args.add(String.valueOf(listType == 1 ? 0 : listType == 11 ? 1 : listType == 12 ? 2 : listType == 13 ? 3 : 4));
                break;
            case 2:
                where = "isFav = 1";
                break;
            case 15:
                where = "msgType IN (2,3) AND folderId IN (SELECT id FROM folders WHERE type = 0)";
                break;
            default:
                where = "folderId = ?";
                args.add(String.valueOf(m.folderId));
        }
        where += previous ? " AND (date > ? OR (date = ? AND id > ?)) ORDER BY date, id"
                : " AND (date < ? OR (date = ? AND id < ?)) ORDER BY date DESC, id DESC";
        args.add(String.valueOf(m.date));
        args.add(String.valueOf(m.date));
        args.add(String.valueOf(m.id));
        // LIMIT 1 after the ORDER BY keeps only the nearest neighbour.
        Cursor c = db.rawQuery("SELECT id, msgType FROM messages WHERE " + where + " LIMIT 1", args.toArray(new String[0]));
        try {
            return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1) } : new int[] { -1, -1 };
        } finally {
            c.close();
        }
    }

    // ----- counters and flags -----

    /**
     * The number of messages of the account (-1: of all accounts) with the flag column set.
     */
    public int countMessages(String flagColumn, long accountId) {
        // flagColumn is pasted into the SQL and must be a column name written in code. accountId
        // -1 drops the account condition and its argument.
        return queryInt("SELECT COUNT(*) FROM messages WHERE " + flagColumn + " = 1"
                + (accountId == -1 ? "" : " AND accountId = ?"), accountId == -1 ? null : args(accountId), 0);
    }

    public int[] getMessageIds(String flagColumn, long accountId) {
        // There is no -1 case here: the account condition always applies.
        Cursor c = db.rawQuery("SELECT id FROM messages WHERE " + flagColumn + " = 1 AND accountId = ? ORDER BY date DESC",
                args(accountId));
        try {
            int[] ids = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getInt(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * The number of new messages not yet notified.
     */
    public int getNewMailCount() {
        return queryInt("SELECT COUNT(*) FROM messages WHERE isnew = 1 AND notified = 0", null, 0);
    }

    public int getSocialInboxUnread() {
        return queryInt("SELECT COUNT(*) FROM messages WHERE isunread = 1 AND msgType IN (2,3)"
                + " AND folderId IN (SELECT id FROM folders WHERE type = 0)", null, 0);
    }

    /**
     * Whether an unread favourite exists.
     */
    public boolean getSpeechBubble() {
        return queryInt("SELECT COUNT(*) FROM messages WHERE isFav = 1 AND isunread = 1", null, 0) > 0;
    }

    /**
     * Marks the messages notified and returns how many of them were not marked before.
     */
    public int markNotified(Vector<Integer> ids) {
        int marked = 0;
        ContentValues v = new ContentValues();
        v.put("notified", 1);
        for (Integer id : ids) {
            // Rows already notified fail the notified = 0 condition and add 0. For example, ids
            // {3, 4} where 3 was already marked return 1.
            marked += db.update("messages", v, "id = ? AND notified = 0", args(id));
        }
        return marked;
    }

    /**
     * The messages were seen: they are no longer new.
     */
    public void clearNotified(int[] ids) {
        ContentValues v = new ContentValues();
        v.put("isnew", 0);
        for (int id : ids) {
            db.update("messages", v, "id = ?", args(id));
        }
    }

    /**
     * The notified messages of the account (-1: of all accounts) are no longer new.
     */
    public void clearNotifications(long accountId) {
        ContentValues v = new ContentValues();
        v.put("isnew", 0);
        if (accountId == -1) {
            // Only notified messages are cleared. New messages that were never notified keep
            // isnew.
            db.update("messages", v, "notified = 1", null);
        } else {
            db.update("messages", v, "notified = 1 AND accountId = ?", args(accountId));
        }
    }

    /**
     * The messages of the folder (-1: of all folders) are no longer new.
     */
    public void clearNewFlags(int folderId) {
        ContentValues v = new ContentValues();
        v.put("isnew", 0);
        if (folderId == -1) {
            db.update("messages", v, "isnew = 1", null);
        } else {
            db.update("messages", v, "isnew = 1 AND folderId = ?", args(folderId));
        }
    }

    // ----- attachments -----

    private static ContentValues attachmentValues(Attachment2 a) {
        ContentValues v = new ContentValues();
        v.put("messageId", a.messageId);
        v.put("attnr", a.index);
        v.put("filename", a.fileName);
        v.put("uri", a.uri);
        v.put("serverURL", a.pathPrefix);
        v.put("category", a.type);
        v.put("sizeString", a.sizeText);
        v.put("size", a.size);
        v.put("mimetype", a.mimeType);
        v.put("download", a.downloadStatus);
        return v;
    }

    private static Attachment2 readAttachment(Cursor c) {
        Attachment2 a = new Attachment2();
        a.id = c.getInt(c.getColumnIndexOrThrow("id"));
        a.messageId = c.getInt(c.getColumnIndexOrThrow("messageId"));
        a.index = c.getInt(c.getColumnIndexOrThrow("attnr"));
        a.fileName = c.getString(c.getColumnIndexOrThrow("filename"));
        a.uri = c.getString(c.getColumnIndexOrThrow("uri"));
        a.pathPrefix = c.getString(c.getColumnIndexOrThrow("serverURL"));
        a.type = c.getInt(c.getColumnIndexOrThrow("category"));
        a.sizeText = c.getString(c.getColumnIndexOrThrow("sizeString"));
        a.size = c.getLong(c.getColumnIndexOrThrow("size"));
        a.mimeType = c.getString(c.getColumnIndexOrThrow("mimetype"));
        a.downloadStatus = c.getInt(c.getColumnIndexOrThrow("download"));
        return a;
    }

    private Attachment2[] getAttachments(int messageId) {
        // Ordered by attachment number, then by id to break ties.
        Cursor c = db.rawQuery("SELECT * FROM attachments WHERE messageId = ? ORDER BY attnr, id", args(messageId));
        try {
            Attachment2[] attachments = new Attachment2[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                attachments[i] = readAttachment(c);
            }
            return attachments;
        } finally {
            c.close();
        }
    }

    /**
     * The voicemail audio (type 9) of the message, or null while the message is not loaded.
     */
    public Attachment2 getAttachment(int messageId) {
        // If several voicemail attachments exist, only the first row is returned.
        Cursor c = db.rawQuery("SELECT * FROM attachments WHERE messageId = ? AND category = 9", args(messageId));
        try {
            return c.moveToFirst() ? readAttachment(c) : null;
        } finally {
            c.close();
        }
    }

    public void updateAttachment(Attachment2 a) {
        db.update("attachments", attachmentValues(a), "id = ?", args(a.id));
    }

    public int getDownloadStatus(int attachmentId) {
        // A missing attachment also gives 0, the same as not loaded.
        return queryInt("SELECT download FROM attachments WHERE id = ?", args(attachmentId), 0);
    }

    /**
     * Sets the download state of the attachment: 0 not loaded, 1 loading, 2 loaded.
     */
    public void setDownloadStatus(int attachmentId, int state) {
        ContentValues v = new ContentValues();
        v.put("download", state);
        db.update("attachments", v, "id = ?", args(attachmentId));
    }

    /**
     * Marks the voicemail as playing or not; message lists show it in column 9.
     */
    public void setPlaying(boolean playing, int messageId) {
        ContentValues v = new ContentValues();
        // Stored in stateForwardedReplied, the same column that holds the forwarded/replied state
        // of other messages.
        v.put("stateForwardedReplied", playing ? 1 : 0);
        db.update("messages", v, "id = ?", args(messageId));
    }

    // ----- splash image and provider logos -----

    public byte[] getSplashImage() {
        // The newest row by id. setSplashImageData keeps only one row in any case.
        Cursor c = db.rawQuery("SELECT scid FROM dynsplashinfo ORDER BY id DESC LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    public void setSplashImageData(byte[] data) {
        // Delete and insert run with no transaction. A failed insert leaves no splash image at
        // all.
        db.delete("dynsplashinfo", null, null);
        ContentValues v = new ContentValues();
        v.put("scid", data);
        db.insert("dynsplashinfo", null, v);
    }

    /**
     * Stores the provider logos under the hex form of their signature.
     */
    public void storeProviderLogos(byte[] data, byte[] signature) {
        // The hex form of the signature is the key. Deleting first keeps a single row per key.
        String md5 = BusinessLogic.bytesToHex(signature);
        db.delete("teaseredprovsinfo", "md5 = ?", new String[] { md5 });
        ContentValues v = new ContentValues();
        v.put("md5", md5);
        v.put("data", data);
        db.insert("teaseredprovsinfo", null, v);
    }

    /**
     * Gives up to max providers of the wizard's list that lack an icon the logo cached under
     * their logo key, so the list can show and match them without asking the server again.
     */
    public void prepareProviders(int max) {
        int filled = 0;
        for (ProviderInfo provider : AppSettings.getAccounts()) {
            // max counts only providers that were actually filled, so lookups go on past providers
            // with no cached logo.
            if (filled >= max) {
                break;
            }
            if (provider.hasIcon && provider.iconData == null && provider.logoUrl != null) {
                // logoUrl is matched against the md5 key column that storeProviderLogos writes.
                Cursor c = db.rawQuery("SELECT data FROM teaseredprovsinfo WHERE md5 = ?", new String[] { provider.logoUrl });
                try {
                    if (c.moveToFirst()) {
                        provider.iconData = c.getBlob(0);
                        filled++;
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    public boolean hasCachedIcon(String md5) {
        return md5 != null && queryInt("SELECT COUNT(*) FROM teaseredprovsinfo WHERE md5 = ?", new String[] { md5 }, 0) > 0;
    }

    // ----- helpers -----

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns null into the text "null", which then takes part in the
            // comparison.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private int queryInt(String sql, String[] args, int fallback) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // Both "no row" and a NULL first column give the fallback. For example, COUNT gives 0,
            // and MIN over no rows gives NULL.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : fallback;
        } finally {
            c.close();
        }
    }

    private String queryString(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // No row gives null, and so does a NULL value.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ----- used by BusinessLogic -----

    /**
     * The messages with the given status (2 queued to send, 4 send failed, 11 delete retry).
     */
    public Vector<MailMessage> getMessagesWithStatus(int status) {
        Vector<MailMessage> messages = new Vector<MailMessage>();
        Cursor c = db.rawQuery("SELECT id FROM messages WHERE status = ? ORDER BY date", args(status));
        try {
            while (c.moveToNext()) {
                // Each row is loaded through getMessage, which runs its own content and attachment
                // queries.
                MailMessage m = getMessage(c.getInt(0));
                if (m != null) {
                    messages.add(m);
                }
            }
        } finally {
            c.close();
        }
        return messages;
    }

    /**
     * Deletes the folder's messages with these server message numbers.
     */
    public void removeMessagesByServerId(int folderId, int[] serverIds) {
        if (serverIds == null) {
            return;
        }
        db.beginTransaction();
        try {
            for (int serverId : serverIds) {
                db.delete("messages", "folderId = ? AND serverId = ?", args(folderId, serverId));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the folder's messages dated before the given time.
     */
    public void removeMessagesBefore(int folderId, long time) {
        // The comparison is strict: a message dated exactly at time is kept.
        db.delete("messages", "folderId = ? AND date < ?", args(folderId, time));
    }

    /**
     * Deletes the messages whose account or folder is no longer stored.
     */
    public void removeOrphanMessages() {
        // The two conditions are joined with OR, so a row missing either its account or its folder
        // is deleted.
        db.delete("messages", "accountId NOT IN (SELECT serverId FROM accounts) OR folderId NOT IN (SELECT id FROM folders)", null);
    }

    /**
     * Deletes the account with its folders, messages and notification settings.
     */
    public void removeAccount(long accountId) {
        db.beginTransaction();
        try {
            // All four deletes share one transaction, so the account is either removed whole or
            // left as it was.
            db.delete("messages", "accountId = ?", args(accountId));
            db.delete("folders", "accountId = ?", args(accountId));
            db.delete("notifsettings", "accountId = ?", args(accountId));
            db.delete("accounts", "serverId = ?", args(accountId));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
