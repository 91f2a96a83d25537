package app.request;

import app.io.DataStream;
import app.core.DefaultFolder;
import app.core.MailboxState;
import app.net2.Request;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

/**
 * Server-pushed folder sync: reads mailbox state for the account matching the received timestamp.
 */
public
class
FolderSyncRequest
extends Request
{
    public MailboxState folderState;
    DefaultFolder account;
    
    public FolderSyncRequest() 
    {
      folderState = new MailboxState();
      account = null;
    }
    
    public final
    void handleResult()
    {
        MailService mailService = MailService.getInstance();
        if ( mailService != null )
        {
            mailService.enqueueResponse( this );
        }
        
        // Clears the pending marker set in readResponse once the result has been handed on.
        if ( account != null ) 
        {
          app.core.AppSettings.setPendingAccount("55_" + account.id, false, false);
        }
    }

    public final
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        folderState.lastSync = dataStream.readLong();
        // The account may be null when no local account matches the received timestamp.
        account = MailApp.getMailController().getFolder(folderState.lastSync, 0);
        if ( account == null )
        {
          throw new IOException("No account for folder sync");
        }
    
        if ( account != null ) 
        {
          app.core.AppSettings.setPendingAccount("55_" + account.id, true, false);
        }
        // The message count is fixed at 3 here; RefreshRequest reads it from the stream instead.
        folderState.messageCount = 3;
        RefreshRequest.readRefreshData(folderState, dataStream, account);
    }
}
