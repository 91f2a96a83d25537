/*
 * Builds a request that asks the server for one part of a mail message, tagged with a stream id,
 * and turns the server's reply code into a failure report on the given download task. The
 * constructor picks request type 113 when AppSettings.useSecureChannel is set and 112 otherwise.
 * writeRequest appends the message, account, part and stream ids after the base header, and
 * readResponse reads only the base response. handleResult then acts on the response code; success
 * ends quietly here.
 */
package app.request;

import app.io.DataStream;
import app.asynctask.DownloadTask;
import app.network.PendingRequest;
import app.settings.AppSettings;
import app.settings.Logger;

import java.io.IOException;

public class AttachmentDownloadRequest extends PendingRequest {

    private int accountId;
    private int partNumber;
    private long messageId;
    private int streamId;
    private DownloadTask downloadTask;
    private DownloadTask.DownloadListener listener;

    public AttachmentDownloadRequest(long messageId, int accountId, int partNumber, int streamId, DownloadTask.DownloadListener listener, DownloadTask downloadTask) {
        super();
        // The secure-channel flag is read once, at construction, so a later change of the setting
        // does not alter a request that is already built.
        type = AppSettings.useSecureChannel ? 113 : 112;
        this.messageId = messageId;
        this.accountId = accountId;
        this.partNumber = partNumber;
        this.streamId = streamId;
        this.listener = listener;
        this.downloadTask = downloadTask;
    }

    @Override
    public void handleResult() {
        // Each listed error code is logged and reported to the download task; success and unlisted
        // codes report nothing here.
        switch(this.responseCode) {
            case 100:
                break;
            case 208:
                Logger.d("download att request - RESP_ERR_NOMAILSERVICE");
                // downloadTask may be null; then the error is only logged and no task is told of
                // the failure.
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 207:
                Logger.d("download att request - RESP_ERR_NOACCOUNTS");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 206:
                Logger.d("download att request - RESP_ERR_ALREADYINUSE");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 205:
                Logger.d("download att request - RESP_ERR_INVALIDMESSAGE");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 221:
                Logger.d("download att request - RESP_ERR_INVALIDATT");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 222:
                Logger.d("download att request - RESP_ERR_NOATTS");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
            case 223:
                Logger.d("download att request - RESP_ERR_TOOLARGE");
                if(downloadTask != null) {
                    downloadTask.failDownload(responseCode);
                }
                break;
        }

    }

    @Override
    public void writeRequest( DataStream dataStream ) throws IOException
    {
        super.writeRequest( dataStream );
        // Body layout after the base header: messageId as a long, then accountId, partNumber and
        // streamId as ints.
        dataStream.writeLong( messageId );
        // The field order must match the server layout.
        dataStream.writeInt( accountId );
        dataStream.writeInt( partNumber );
        dataStream.writeInt( streamId );
    }

    @Override
    public void readResponse( DataStream dataStream ) throws IOException
    {
        // Nothing beyond the base response is read, so a successful reply carries no data in this
        // request.
        super.readResponse( dataStream );
    }

}
