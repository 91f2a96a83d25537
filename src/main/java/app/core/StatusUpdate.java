package app.core;

/**
 * A file to upload for a status that was posted: the file's URI, the name it is uploaded under
 * (the id the server gave the status) and its size in bytes.
 */
public class StatusUpdate {

    public final String source;
    public final String target;
    public final long size;

    public StatusUpdate(String source, int statusId, long size) {
        this.source = source;
        // The upload name is the status id as decimal text; for example, 42 becomes "42".
        this.target = String.valueOf(statusId);
        this.size = size;
    }
}
