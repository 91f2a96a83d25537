/*
 * Uploads a composed message, as request type 22, and stores it locally once the reply is handled.
 * The constructor rewrites the message's from, to and cc in place, turning newlines into ";" for
 * the wire, and gives it a sequence number from a shared counter. handleResult turns the
 * separators back, fills display fields, stores the message, copies its kind onto a referenced
 * message and queues the request on MailService. A timeout callback shows a send-failed
 * notification for the stored copy of the message.
 */
package app.request;

import app.io.DataStream;
import app.core.Attachment2;
import app.core.MailMessage;
import app.net2.Request;
import app.network.NetworkChecker;
import app.network.PendingRequest;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

public
class MessageUpdateRequest
extends PendingRequest
{
    public MailMessage message;
    private static int nextSequence;
    /**
     * Guards nextSequence so that concurrent constructors never hand out the same number;
     * numbering starts at 0 in each process.
     */
    private static Object sequenceLock = new Object();

    public
    MessageUpdateRequest( final MailMessage message )
    {
        super();
        super.callback = new NetworkChecker.TimeoutListener()
        {
            @Override
            public
            void onRequestTimeout( Request request )
            {
                // Looks the message up again by id, so the notification uses the stored copy
                // rather than the instance held here.
                MailMessage msg2 = MailApp.getMailController().getMessage( message.id );
                if( MailService.getInstance() != null )
                {
                    MailService.getInstance().showSendFailedNotification( msg2 );
                }
            }
        };

        type = 22;
        this.message = message;

        // replace newlines by ";" for transfer
        String from = message.from;
        if ( from != null )
        {
            this.message.from = from.replace( "\n", ";" );
        }

        String to = this.message.to;
        if ( to != null )
        {
            this.message.to = to.replace( "\n", ";" );
        }

        String cc = this.message.cc;
        if ( cc != null )
        {
            this.message.cc = cc.replace( "\n", ";" );
        }

        synchronized ( sequenceLock )
        {
            // The sequence is written first in the body and copied onto each attachment in
            // readResponse, which ties attachment statuses to this upload.
            this.message.sequence = nextSequence++;
        }
    }

    public
    void handleResult()
    {
        // restore the newlines replaced for transfer
        String from = this.message.from;
        if ( from != null )
        {
            this.message.from = from.replace( ";", "\n" );
        }

        String to = this.message.to;
        if ( to != null )
        {
            this.message.to = to.replace( ";", "\n" );
        }

        String cc = this.message.cc;
        if ( cc != null )
        {
            this.message.cc = cc.replace( ";", "\n" );
        }

        // For type 1 the display fields mirror the restored addresses; other types keep their
        // display fields as they were.
        if ( this.message.type == 1 )
        {
            if ( this.message.from != null )
            {
                this.message.sender = this.message.from;
            }

            if ( this.message.to != null )
            {
                this.message.displayTo = this.message.to;
            }

            if ( this.message.cc != null )
            {
                this.message.displayCc = this.message.cc;
            }
        }

        // This store runs for every response code, including failures.
        MailApp.getMailController().storeMessage( this.message );

        // pass the kind on to the referenced message
        if ( this.message.kind == 1 || this.message.kind ==
        3 || this.message.kind == 2 )
        {
            if ( this.message.refId != -1 )
            {
                MailMessage referencedMessage = MailApp.getMailController().findMessageById( this.message.refId );
                if ( referencedMessage != null )
                {
                    referencedMessage.accountKind = this.message.kind;
                    MailApp.getMailController().updateMessage( referencedMessage );
                }
            }
        }
        MailService mailService = MailService.getInstance();
        if ( mailService != null )
        {
            mailService.enqueueResponse( this );
        }
    }

    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        super.readResponse( dataStream );

        if ( this.responseCode != 3 )
        {
            if ( this.responseCode == 100 )
            {
                // Example: with 2 attachments, state 2 reads two status ints; state 3 marks the
                // reply as 200 without reading further ints; state 0 changes nothing.
                int state = dataStream.readInt();
                // assign status for attachments
                if ( state > 0 && this.message.attachments != null && this.message.attachments.length == state )
                {
                    for ( Attachment2 att : this.message.attachments )
                    {
                        att.downloadStatus = dataStream.readInt();
                        att.messageSequence = this.message.sequence;
                    }
                }
                else if ( state > 0 )
                {
                    this.responseCode = 200;
                }
            }
        }
    }

    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );
        dataStream.writeInt( this.message.sequence );
        dataStream.writeLong( this.message.accountId );
        dataStream.writeInt( this.message.kind );

        // refId is sent only for kinds 1, 2 and 3, the same kinds for which handleResult updates
        // the referenced message.
        if ( this.message.kind == 1 || this.message.kind ==
        3 || this.message.kind == 2 )
        {
            dataStream.writeInt( this.message.refId );
        }

        dataStream.writeOptionalString( this.message.from );
        dataStream.writeOptionalString( this.message.to );
        dataStream.writeOptionalString( this.message.cc );
        dataStream.writeOptionalString( this.message.subject );
        dataStream.writeOptionalString( this.message.body );

        int numAttachments = ( this.message.attachments != null ?
        this.message.attachments.length :
        0 );
        dataStream.writeInt( numAttachments );
        if ( numAttachments > 0 )
        {
            for ( final Attachment2 a : this.message.attachments )
            {
                dataStream.writeOptionalString( a.fileName );
                // Each attachment is sent as its file name followed by a fixed int 4.
                dataStream.writeInt( 4 );
            }
        }
    }
}
