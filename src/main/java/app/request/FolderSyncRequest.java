/*
 * Handles a folder sync the server pushes on its own. readResponse resolves the account's folder
 * 0, marks the key "55_" plus the folder id as pending, and parses the mailbox data with
 * RefreshRequest.readRefreshData. handleResult queues the result on MailService when the service
 * runs and then clears that pending mark.
 */
package app.request;

import app.io.DataStream;
import app.core.DefaultFolder;
import app.core.MailboxState;
import app.net2.Request;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

/**
 * Server-pushed folder sync: reads mailbox state for the inbox of the received account id.
 */
public
class
FolderSyncRequest
extends Request
{
    public MailboxState folderState;
    DefaultFolder folder;
    
    public FolderSyncRequest() 
    {
      folderState = new MailboxState();
      folder = null;
    }
    
    public final
    void handleResult()
    {
        MailService mailService = MailService.getInstance();
        if ( mailService != null )
        {
            mailService.enqueueResponse( this );
        }
        
        // folder stays null when readResponse never ran or threw before resolving it, so no
        // pending mark is cleared in that case.
        if ( folder != null ) 
        {
          app.core.AppSettings.setPendingAccount("55_" + folder.id, false, false);
        }
    }

    public final
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        folderState.accountId = dataStream.readLong();
        // The folder is null when no local account matches the received account id.
        folder = MailApp.getMailController().getFolder(folderState.accountId, 0);
        if ( folder == null )
        {
          throw new IOException("No account for folder sync");
        }
    
        app.core.AppSettings.setPendingAccount("55_" + folder.id, true, false);
        // The count is fixed at 3 here, while RefreshRequest reads it from the wire.
        folderState.messageCount = 3;
        RefreshRequest.readRefreshData(folderState, dataStream, folder);
    }
}
