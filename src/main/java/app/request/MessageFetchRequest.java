/*
 * Fetches one message, or a single part of it, from the server and fills the passed MailMessage in
 * place from the reply: addresses, priority, body and attachment list. The constructor picks type
 * 64 or 63 by the secure-channel setting and, for a full download, sets a pending mark keyed by
 * type and server id. writeRequest encodes what to fetch into a flags byte, readResponse parses
 * the matching layout, and handleResult queues the request on MailService.
 */
package app.request;

import app.io.DataStream;
import app.core.Attachment2;
import app.core.MailMessage;
import app.core.RangeDecoder;
import app.network.PendingRequest;
import app.settings.AppSettings;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public
class MessageFetchRequest
extends PendingRequest
{
    public boolean fullDownload = false;

    public MailMessage message;
    public int partIndex;
    private int uid;
    private boolean headersOnly;
    private MailService mailService;
    public Callback callback;

    public interface Callback
    {
        void onDone();
    }

    public
    MessageFetchRequest( final MailMessage message, final MailService mailService, final int uid, final int partIndex, final boolean headersOnly, final boolean fullDownload )
    {
        super();
        if ( AppSettings.useSecureChannel )
        {
            type = 64;
        }
        else
        {
            type = 63;
        }
        this.priority = 1;

        this.message = message;
        this.mailService = mailService;
        this.headersOnly = headersOnly;
        this.uid = uid;
        this.partIndex = partIndex;
        this.fullDownload = fullDownload;

        if ( fullDownload )
        {
            // Key example: type 64 and serverId 17 give "64_17". message must be non-null here
            // when fullDownload is set.
            app.core.AppSettings.setPendingAccount( type + "_" + message.serverId, true, false );
        }
    }

    public
    void handleResult()
    {
        if ( this.mailService != null )
        {
            this.mailService.enqueueResponse( this );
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
                this.message.serverId = dataStream.readInt();
                if ( !this.headersOnly )
                {
                    // totalSize is present only when more than headers was requested, so this read
                    // must mirror the headersOnly choice made in writeRequest.
                    this.message.totalSize = dataStream.readInt();
                }

                int numElems = dataStream.readInt();
                // Each address entry is a pair of strings: the first goes to sender and the second
                // to from. Each string is stripped of newlines and ended with one, so entries "A"
                // and "B" give "A\nB\n".
                this.message.sender = "";
                this.message.from = "";
                for ( int i = 0; i < numElems; i++ )
                {
                    String from;
                    from = dataStream.readString().replaceAll( "\n", "" );
                    this.message.sender += from + "\n";
                    from = dataStream.readString().replaceAll( "\n", "" );
                    this.message.from += from + "\n";
                }

                numElems = dataStream.readInt();

                this.message.displayTo = "";
                this.message.to = "";
                for ( int i = 0; i < numElems; i++ )
                {
                    String from;
                    from = dataStream.readString().replaceAll( "\n", "" );
                    this.message.displayTo += from + "\n";
                    from = dataStream.readString().replaceAll( "\n", "" );
                    this.message.to += from + "\n";
                }

                this.message.priority = dataStream.readInt();

                // In secure mode the body arrives encoded and is decoded by RangeDecoder.
                // Otherwise a plain body string is read only for a whole-message fetch (partIndex
                // -1), and a part fetch leaves the existing body as it was.
                if ( AppSettings.useSecureChannel )
                {
                    byte[] encodedBody = dataStream.readBytes();
                    this.message.body = RangeDecoder.decodeString( encodedBody );
                }
                else if ( this.partIndex == -1 )
                {
                    this.message.body = dataStream.readString();
                }
                this.message.fullyLoaded = true;
                this.message.parseVersion = AppSettings.mailParseVersion;

                int numAttachments = dataStream.readInt();
                // A negative count fails the whole parse; zero leaves an empty attachment array
                // and hasAttachments unchanged.
                if ( numAttachments < 0 )
                {
                    throw new IOException( "invalid attachment count " + numAttachments );
                }
                List<Attachment2> attachments = new ArrayList<Attachment2>();
                for ( int i = 0; i < numAttachments; i++ )
                {
                    Attachment2 attachment = new Attachment2();
                    attachment.index = dataStream.readInt();
                    attachment.fileName = dataStream.readText();
                    attachment.partCount = dataStream.readInt();
                    attachment.mimeType = dataStream.readNullableString();
                    attachment.size = dataStream.readInt();
                    // Integer division rounds down: 2047 bytes show as "1 KB" and anything under
                    // 1024 as "0 KB".
                    attachment.sizeText = attachment.size / 1024 + " KB";
                    attachment.encoding = dataStream.readNullableString();
                    attachment.disposition = dataStream.readNullableString();
                    attachment.contentId = dataStream.readNullableString();
                    // voicemail audio has no category on the wire; the voicemail screens look for category 9
                    if ( this.message.type == 4 )
                        attachment.type = 9;
                    attachments.add( attachment );
                    this.message.hasAttachments = true;
                }
                this.message.attachments = attachments.toArray( new Attachment2[ attachments.size() ] );
            }
        }
    }

    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );
        dataStream.writeLong( message.accountId );
        dataStream.writeInt( message.serverId );
        // Worked values: a full fetch of part 2 sends 23 | 8 = 31, and a headers-only
        // whole-message fetch sends 19. The two base values differ only in the bit of value 4.
        byte flags = (byte) ( headersOnly ?
        19 :
        23 );
        if ( this.partIndex != -1 )
        {
            flags |= 8;
        }

        dataStream.writeByte( flags );

        // The trailing ints follow the flags byte: uid only for a fetch that is not headers-only,
        // and the part index only for a part fetch.
        if ( !headersOnly )
        {
            dataStream.writeInt( uid );
        }
        if ( this.partIndex != -1 )
        {
            dataStream.writeInt( this.partIndex );
        }
    }
}
