package app.net2;

/**
 * Told how an upload ended: 0 sent, 2 stream not opened, 3 connection lost, other values failed.
 */
public interface UploadListener {
    /**
     * status uses the codes in the interface comment; uploader is the one whose upload ended.
     */
    void onUploadStatus(BigObjectUploader uploader, int status);
}
