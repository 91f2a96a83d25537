package app.core;

/**
 * One row of the attachments table. The same object waits in AppSettings' pending events while
 * its file is uploaded after the message was sent.
 */
public class Attachment2 {

    // stored in the attachments table
    public int id;
    public int messageId;
    /** column attnr: the attachment's number within its message */
    public int index;
    /** column filename */
    public String fileName;
    public String uri;
    /** column serverURL */
    public String pathPrefix = "";
    /** column category: 0 and 2 mail parts, 9 voicemail audio */
    public int type;
    /** column sizeString */
    public String sizeText;
    public long size;
    /** column mimetype */
    public String mimeType;
    /** column download: 0 not loaded, 1 loading, 2 loaded */
    public int downloadStatus;

    // carried by requests only
    public int partCount;
    public String encoding;
    public String disposition;
    public String contentId;
    public int messageSequence;
    public int slot;

    /**
     * Every field starts at its Java default, 0 or null, except pathPrefix, which starts as an
     * empty string; a downloadStatus of 0 means the file is not loaded.
     */
    public Attachment2() {
    }
}
