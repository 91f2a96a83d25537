/*
 * Asks the server to delete one account, as request type 10 at priority 20, and on reply code 100
 * removes the account locally through BusinessLogic.removeAccount; any other code leaves local
 * data untouched and shows a short error toast.
 */
package app.request;

import app.io.DataStream;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import app.core.BusinessLogic;
import app.network.PendingRequest;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.io.IOException;

public class DeleteAccountRequest extends PendingRequest
{

    private long accountId;

    public DeleteAccountRequest( long accountId )
    {

        super();

        type = 10;
        this.accountId = accountId;
        this.priority = 20;
    }

    @Override
    public void handleResult()
    {
        // Only code 100 removes the local account, so a failed delete keeps the account listed.
        if(responseCode == 100) {
            BusinessLogic.removeAccount( accountId );
        }
        else {
             // the result comes on the connection's thread; a Toast needs the main thread's Looper
             new Handler( Looper.getMainLooper() ).post( new Runnable()
             {
                 public void run()
                 {
                     Toast.makeText( MailApp.instance, R.string.label_accounts_errorDelAccount, Toast.LENGTH_SHORT ).show();
                 }
             } );
        }
    }

    @Override
    public void writeRequest( DataStream dataStream ) throws IOException
    {
        super.writeRequest( dataStream );
        // The body is the account id as a single long.
        dataStream.writeLong( accountId );
    }

    @Override
    public void readResponse( DataStream dataStream ) throws IOException
    {
        super.readResponse( dataStream );
    }
}
