/*
 * Checks with the server for a newer app version, as request type 93 at priority 20, sending the
 * current version and version code. The reply's release notes, availability, version, version code
 * and download address go to the Updater when one was given. Without an Updater, an available
 * update is stored in app.core.AppSettings fields instead.
 */
package app.request;

import app.io.DataStream;
import app.network.PendingRequest;
import app.settings.AppSettings;
import at.meldalin.mobilemail.activities.Updater;

import java.io.IOException;

public class UpdateCheckRequest extends PendingRequest
{

    private String releaseNotes;

    private boolean available;

    private float version;

    private int versionCode;

    private String downloadUrl;

    private Updater updater;

    public
    UpdateCheckRequest( final Updater updater )
    {
        super();
        type = 93;
        this.updater = updater;
        this.priority = 20;
    }

    @Override
    public void handleResult()
    {
        if ( updater != null )
        {
            updater.onUpdateStatus( responseCode, releaseNotes, available, version, downloadUrl );
        }
        else
        {
            if ( available )
            {
                app.core.AppSettings.busy = false;
                app.core.AppSettings.scale = version;
                app.core.AppSettings.count = versionCode;
                app.core.AppSettings.prepEmail = downloadUrl;
            }
        }
    }

    @Override
    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        super.readResponse( dataStream );

        if ( responseCode != 3 )
        {
            // Release notes are read for every code except 3, while the availability fields follow
            // only on 100.
            releaseNotes = dataStream.readNullableString();

            if ( responseCode == 100 )
            {
                available = dataStream.readBoolean();

                if ( available )
                {
                    version = dataStream.readFloat();

                    versionCode = dataStream.readInt();

                    downloadUrl = dataStream.readNullableString();
                }
            }
        }
    }

    @Override
    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        super.writeRequest( dataStream );
        // The version float is built by parsing "major.minor" text, so 2 and 5 give 2.5f.
        dataStream.writeFloat( Float.valueOf( AppSettings.majorVersion + "." + AppSettings.minorVersion ) );
        dataStream.writeInt( AppSettings.appVersionCode );
    }
}
