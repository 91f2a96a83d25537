package app.core;

/**
 * One row of the messages table, together with the fields a request only carries while it is
 * sent or read. Sender, recipient and cc fields hold lists separated by newlines.
 */
public class MailMessage {

    // stored in the messages table (column named after the field unless noted)
    public int id;
    /**
     * The server's number for the message. hasMessage, findMessageById and addMessage look
     * messages up by it, and getFolderFlags only reports rows where it is above 0.
     */
    public int serverId;
    public long accountId;
    public int folderId;
    public int status;
    public String subject;
    public long date;
    /** sender names (column sender) and addresses (column senderMail) */
    public String sender = "";
    /**
     * updateSpecial compares this address with both senderMail and to_mailList to find the thread,
     * so the same person is matched whether they sent or received.
     */
    public String from = "";
    /** to_nameList / to_mailList */
    public String displayTo = "";
    public String to = "";
    /** cc_nameList / cc_mailList */
    public String displayCc = "";
    public String cc = "";
    /** column contenttype: 0 text, 1 html */
    public int bodyType;
    /** column text_content */
    public String body = "";
    public boolean hasAttachments;
    public boolean fullyLoaded;
    /** column sendtype: 1 reply, 2 forward, 3 reply to all */
    public int kind;
    /** column isunread */
    public boolean unread;
    /** column parentserverId: the server's own id of the message */
    public long remoteId;
    /** column isnew */
    public boolean pendingRead;
    /** column retries */
    public int retryCount;
    /** column totalsize */
    public int totalSize;
    /** column hasbody */
    public boolean hasBody;
    /** column mailparseversion */
    public int parseVersion;
    /** column isFav */
    public boolean favorite;
    /** column flagsversion */
    public int flags;
    /** column msgType: 1 mail, 2 Facebook, 3 Twitter, 4 voicemail */
    public int type;
    /** column loadHtmlPicsClicked */
    public boolean imagesLoaded;
    /** column stateForwardedReplied */
    public int accountKind;
    /** column dateDeleted */
    public boolean deleted;
    /** columns contactrowid, contactlookupkey, contactname */
    public long senderId = -1L;
    public String senderAddress;
    public String senderName;
    /** column isInMainInbox */
    public boolean initial = true;
    /** column threadreplies */
    public int threadId;
    /** column inreplyto: the server number of the message replied to or forwarded, -1 none */
    public int refId = -1;

    /**
     * When this is null, saveContent leaves the stored attachments as they are. An empty array
     * deletes all of them.
     */
    public Attachment2[] attachments;

    // carried by requests only
    public int sequence;
    public int priority;
    public byte[] idBytes;
    public String idHex;
    public String footerText;
    public String pendingText;
    public boolean expandable;

    public MailMessage() {
    }
}
