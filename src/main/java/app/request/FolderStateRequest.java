/*
 * Sends the client's known folder ids, grouped by timestamp, to the server and collects the folder
 * ids the server reports back. Each reported id is passed with its timestamp to
 * BusinessLogic.addPendingDeletion, which records it in the counts table. The request is type 100:
 * writeRequest serialises remoteStates, readResponse parses only when the code is 100, and
 * handleResult hands the whole request to the MailService queue, where the collected counts are
 * processed.
 */
package app.request;

import app.io.DataStream;
import app.core.BusinessLogic;
import app.network.PendingRequest;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public
class FolderStateRequest
extends PendingRequest
{

    /**
     * Filled by addPendingDeletion during readResponse and read after handleResult enqueues this
     * request.
     */
    public Hashtable<Long, Hashtable<Integer, Integer>> counts = new Hashtable<Long, Hashtable<Integer, Integer>>();
    public Hashtable<Long, Hashtable<Integer, Integer>> remoteStates;
    public int protocolVersion;
    private MailService mailService;

    public
    FolderStateRequest( int protocolVersion,
                        Hashtable<Long, Hashtable<Integer, Integer>> remoteStates,
                        MailService mailService )
    {
        super();
        this.type = 100;
        this.protocolVersion = protocolVersion;
        this.remoteStates = remoteStates;
        this.mailService = mailService;
    }

    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        super.readResponse( dataStream );

        if ( this.responseCode != 3 && this.responseCode == 100 )
        {
            int numAccounts = dataStream.readInt();
            for ( int i = 0; i < numAccounts; i++ )
            {
                long timestamp = dataStream.readLong();
                int numFolders = dataStream.readInt();
                for ( int j = 0; j < numFolders; j++ )
                {
                    int folderId = dataStream.readInt();
                    // The timestamp repeats for every folder of the same block, so two folders
                    // under one block give two calls with the same timestamp.
                    BusinessLogic.addPendingDeletion( timestamp, folderId, this.counts );
                }
            }
        }
    }

    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );
        dataStream.writeInt( protocolVersion );
        // Only the keys of each inner table are sent; its values never reach the wire. Iteration
        // follows Hashtable.keys(), so entries go out in no sorted order, and remoteStates must be
        // non-null.
        Enumeration<Long> timestamps = remoteStates.keys();
        dataStream.writeInt( remoteStates.size() );
        while ( timestamps.hasMoreElements() )
        {
            Long timestamp = timestamps.nextElement();
            Hashtable<Integer, Integer> folderState = remoteStates.get( timestamp );
            dataStream.writeLong( timestamp );
            dataStream.writeInt( folderState.size() );
            Enumeration<Integer> folderIds = folderState.keys();
            while ( folderIds.hasMoreElements() )
            {
                dataStream.writeInt( folderIds.nextElement() );
            }
        }
    }

    public
    void handleResult()
    {
        this.mailService.enqueueResponse( this );
    }
}
