package app.request;

import app.io.DataStream;
import app.asynctask.DownloadTask;
import app.network.PendingRequest;
import app.settings.AppSettings;
import app.settings.Logger;

import java.io.IOException;

/**
 * Requests one part of an attachment in chunks; the data itself is not read in this class.
 */
public class AttachmentDownloadRequest extends PendingRequest {

    private int accountNumber;
    private int partNumber;
    private long attachmentId;
    private int chunkSize;
    private DownloadTask listener;
    private DownloadTask.DownloadListener progress;

    public AttachmentDownloadRequest(long attachmentId, int messageNumber, int partNumber, int chunkSize, DownloadTask.DownloadListener progress, DownloadTask listener) {
        super();
        type = AppSettings.useSecureChannel ? 113 : 112;
        this.attachmentId = attachmentId;
        this.accountNumber = messageNumber;
        this.partNumber = partNumber;
        this.chunkSize = chunkSize;
        this.progress = progress;
        this.listener = listener;
    }

    @Override
    public void handleResult() {
        // Each listed error code is logged and reported to the listener; success and unlisted
        // codes report nothing here.
        switch(this.responseCode) {
            case 100:
                break;
            case 208:
                Logger.d("download att request - RESP_ERR_NOMAILSERVICE");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 207:
                Logger.d("download att request - RESP_ERR_NOACCOUNTS");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 206:
                Logger.d("download att request - RESP_ERR_ALREADYINUSE");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 205:
                Logger.d("download att request - RESP_ERR_INVALIDMESSAGE");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 221:
                Logger.d("download att request - RESP_ERR_INVALIDATT");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 222:
                Logger.d("download att request - RESP_ERR_NOATTS");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
            case 223:
                Logger.d("download att request - RESP_ERR_TOOLARGE");
                if(listener != null) {
                    listener.failDownload(responseCode);
                }
                break;
        }

    }

    @Override
    public void writeRequest( DataStream dataStream ) throws IOException
    {
        super.writeRequest( dataStream );
        dataStream.writeLong( attachmentId );
        // The message number is sent from the accountNumber field; field order must match the
        // server layout.
        dataStream.writeInt( accountNumber );
        dataStream.writeInt( partNumber );
        dataStream.writeInt( chunkSize );
    }

    @Override
    public void readResponse( DataStream dataStream ) throws IOException
    {
        super.readResponse( dataStream );
    }

}
