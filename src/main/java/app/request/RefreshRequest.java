/*
 * Refreshes one folder: writeRequest sends the account id and the locally known per-message flags.
 * readResponse either reads a status text for codes 210 to 215 and 220 or, on 100, reads a message
 * count followed by the mailbox data, which readRefreshData parses into refreshData.
 * FolderSyncRequest also uses readRefreshData, so both share its wire layout. handleResult passes
 * the request to the given MailService, which must be non-null.
 */
package app.request;

import app.io.DataStream;
import app.core.BusinessLogic;
import app.core.DefaultFolder;
import app.core.MailMessage;
import app.core.MailboxState;
import app.network.PendingRequest;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public
class RefreshRequest
extends PendingRequest
{
    public MailboxState refreshData = new MailboxState();

    public DefaultFolder folder;

    public String statusText;

    private MailService service;

    public
    RefreshRequest( final DefaultFolder folder, final MailService service )
    {
        super();

        type = 96;
        this.folder = folder;
        this.service = service;
        this.refreshData.accountId = ( folder != null ?
        folder.accountId :
        -1L );
    }

    /**
     * Shared by RefreshRequest and FolderSyncRequest; folder must be non-null when any old or new
     * messages are listed.
     */
    public static
    void readRefreshData( final MailboxState folderState,
                          final DataStream dataStream,
                          final DefaultFolder folder )
    throws IOException
    {
        int tmp = dataStream.readInt();
        // The first int holds two flag bits: value 2 sets loaded and value 1 sets dirty, so 3 sets
        // both.
        folderState.loaded = ( tmp & 2 ) != 0;
        folderState.dirty = ( tmp & 1 ) != 0;
        int numExisting = readCount( dataStream );
        int numOld = readCount( dataStream );
        int numNew = readCount( dataStream );
        folderState.unreadCount = dataStream.readInt();

        // The id array starts at no more than 1024 slots and grows only as ids are actually read,
        // so a large claimed count is not allocated up front. Example for 3000 ids: 1024 slots,
        // then 2048 at i = 1024, then 3000 at i = 2048, ending exactly at the count.
        int[] messageIds = new int[ Math.min( numExisting, 1024 ) ];

        for ( int i = 0; i < numExisting; i++ )
        {
            if ( i == messageIds.length )
            {
                messageIds = Arrays.copyOf( messageIds, i + Math.min( numExisting - i, i ) );
            }
            messageIds[ i ] = dataStream.readInt();
        }
        folderState.messageIds = messageIds;

        final List<MailMessage> oldMessages = new ArrayList<MailMessage>();
        for ( int i = 0; i < numOld; i++ )
        {
            final MailMessage message = new MailMessage();
            message.type = folder.msgType;
            message.serverId = dataStream.readInt();
            message.date = dataStream.readTimestamp();

            int flag = dataStream.readInt();
            int flag0 = dataStream.readInt();

            message.hasAttachments = ( flag & 2 ) != 0;
            // unread is true when bit 1 of the first flag is clear, and deleted is true when bit 1
            // of the second flag is clear; favorite and hasAttachments come from set bits of value
            // 2.
            message.unread = ( flag & 1 ) == 0;
            message.deleted = ( flag0 & 1 ) == 0;
            message.favorite = ( flag0 & 2 ) != 0;

            oldMessages.add( message );
        }

        try
        {
            folderState.oldMessages = oldMessages.toArray( new MailMessage[ oldMessages.size() ] );
        }
        catch ( OutOfMemoryError e )
        {
            // The log names the old-message count and the account before the error is rethrown to
            // the caller.
            Logger.error( "", new Throwable( "refreshReq OOM " + numOld + " " + folder.accountId ));
            throw e;
        }

        final List<MailMessage> newMessages = new ArrayList<MailMessage>();
        for ( int i = 0; i < numNew; i++ )
        {
            final MailMessage message = new MailMessage();
            message.type = folder.msgType;
            message.serverId = dataStream.readInt();
            // This account id is overwritten below by folder.accountId, so the folder's value is
            // the one kept.
            message.accountId = folderState.accountId;
            // The first byte array is kept raw; the second is kept only as its hex string.
            message.idBytes = dataStream.readBytes();
            message.idHex = BusinessLogic.bytesToHex( dataStream.readBytes() );

            message.date = dataStream.readTimestamp();

            int flag = dataStream.readInt();
            int flag0 = dataStream.readInt();

            message.hasAttachments = ( flag & 2 ) != 0;
            message.unread = ( flag & 1 ) == 0;
            message.deleted = ( flag0 & 1 ) == 0;
            if ( message.deleted )
            {
                message.deleted = true;
            }
            else
            {
                message.deleted = false;
            }
            message.favorite = ( flag0 & 2 ) != 0;
            message.remoteId = dataStream.readLong();

            // four text fields that are not used
            dataStream.readText();
            dataStream.readText();
            dataStream.readText();
            dataStream.readText();

            // These three fields follow the unused texts in this order; reading them in any other
            // order would misalign every later message.
            message.sender = dataStream.readText();
            message.footerText = dataStream.readText();

            message.subject = dataStream.readText();
            message.hasBody = true;
            message.parseVersion = app.settings.AppSettings.mailParseVersion;

            message.folderId = folder.id;
            message.accountId = folder.accountId;
            // Messages count as initial only in a folder of type 0.
            message.initial = folder.type == 0;
            newMessages.add( message );
        }
        folderState.newMessages = newMessages.toArray( new MailMessage[ newMessages.size() ] );
    }

    private static
    int readCount( final DataStream dataStream )
    throws IOException
    {
        final int count = dataStream.readInt();
        if ( count < 0 )
        {
            throw new IOException( "invalid count " + count );
        }
        return count;
    }

    @Override
    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        super.readResponse( dataStream );

        switch ( this.responseCode )
        {
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 220:
                // These codes carry only a text; no mailbox data follows.
                this.statusText = dataStream.readText();
                break;
            case 100:
                refreshData.messageCount = dataStream.readInt();
                readRefreshData(refreshData, dataStream, folder);
                break;
            // Any other code reads nothing past the base response, which leaves refreshData empty.
            default:
        }
    }

    @Override
    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );

        // folder must be non-null here, although the constructor accepts null.
        dataStream.writeLong( folder.accountId );

        final int[][] flags = MailApp.getMailController().getFolderFlags( folder );
        final int flagCount = ( flags != null ?
                flags.length :
                0 );

        // A null flag table from the controller is sent as a count of 0 with no pairs.
        dataStream.writeInt( flagCount );

        if ( flagCount > 0 )
        {
            for ( final int[]flag : flags)
            {
                dataStream.writeInt( flag[0] );
                // The second value is cut to 16 bits, so 65537 goes out as 1.
                dataStream.writeShort( (short) flag[1] );
            }
        }
    }

    @Override
    public
    void handleResult()
    {
        this.service.enqueueResponse( this );
    }
}
