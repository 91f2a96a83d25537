/*
 * Sends a registration id string to the server as request type 133, with nothing but that string
 * in the body. It reads no reply body and logs only when the reply code is 100; other codes pass
 * silently.
 */
package app.request;

import app.io.DataStream;
import app.net2.Request;
import app.settings.Logger;

import java.io.IOException;

public class RegistrationIdRequest extends Request
{

    String registrationId;

    public
    RegistrationIdRequest( String registrationId )
    {
        super();
        type = 133;
        this.registrationId = registrationId;
    }

    public
    void handleResult()
    {
        if ( responseCode == 100 )
        {
            Logger.d( "SetAndroidRegistrationId sent ok" );
        }
    }

    public
    void readResponse( final DataStream dataStream )
    {
    }

    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        dataStream.writeString( registrationId );
    }
}
