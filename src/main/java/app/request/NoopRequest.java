/*
 * Sends an empty request of type 99 at priority 20: only the base header goes out, only the base
 * response is read, and the result is ignored.
 */
package app.request;

import app.io.DataStream;
import app.network.PendingRequest;

import java.io.IOException;

public
class NoopRequest
extends PendingRequest
{

    public
    NoopRequest()
    {
        super();
        type = 99;
        this.priority = 20;
    }

    @Override
    public void handleResult()
    {
    }

    @Override
    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        super.readResponse( dataStream );
    }

    @Override
    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );
    }
}
