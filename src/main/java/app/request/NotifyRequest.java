/*
 * Receives a status int and then a reason int from the server, in that wire order. It passes the
 * request to the MailService queue when the service is running; otherwise the values are dropped.
 */
package app.request;

import app.io.DataStream;
import app.net2.Request;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

public
class NotifyRequest
extends Request
{
    public int reason;
    public int status;

    public final
    void handleResult()
    {
        MailService mailService = MailService.getInstance();
        if ( mailService != null )
        {
            mailService.enqueueResponse( this );
        }
    }

    public final
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        status = dataStream.readInt();
        reason = dataStream.readInt();
    }
}
