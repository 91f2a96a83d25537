/*
 * Sends an operation code for one message in a folder, as request type 75. When the reply is
 * handled, it resets the message's status to 0 and saves it through the mail controller, whatever
 * the response code.
 */
package app.request;

import app.io.DataStream;
import app.core.MailMessage;
import app.net2.Request;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public
class MessageDeleteRequest
extends Request
{
    private MailMessage message;

    private int folderId;

    private int operation;

    public
    MessageDeleteRequest( final MailMessage message, final int folderId, final int operation )
    {
        super();
        type = 75;
        this.message = message;
        this.folderId = folderId;
        this.operation = operation;
    }

    @Override
    public
    void handleResult()
    {
        if( message != null )
        {
            message.status = 0;
            MailApp.getMailController().updateMessage( message );
        }
    }

    @Override
    public
    void readResponse( final DataStream dataStream )
    {
    }

    @Override
    public
    void writeRequest( DataStream dataStream )
    throws IOException
    {
        // Unlike the PendingRequest subclasses, no base header is written here; a null message
        // sends -1 for both the account id and the server id.
        dataStream.writeLong( message != null ? message.accountId : -1 );
        dataStream.writeInt( message != null ? message.serverId : -1 );
        dataStream.writeInt( folderId );
        dataStream.writeInt( operation );
    }
}
