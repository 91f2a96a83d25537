/*
 * Asks the server for a splash screen suited to this display and receives the image as a separate
 * byte stream. The constructor takes the next stream id and registers a SplashImageReceiver for it
 * with MailApp.netIo. writeRequest sends the current image data, the screen size, a density class
 * and that id, and readResponse keeps the returned image data, colour and expiry. The receiver's
 * onComplete saves all of them once the stream ends, provided the code was 100 and the stream
 * stayed under the size cap.
 */
package app.request;

import app.io.DataStream;
import android.graphics.Color;
import android.util.DisplayMetrics;
import app.core.BusinessLogic;
import app.net2.Request;
import app.net2.StreamCallback;
import app.settings.AppSettings;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public
class SplashScreenRequest
extends Request
{
    private int requestId;
    private long expiry;
    private byte red;
    private byte green;
    private byte blue;
    private byte[] imageData;
    private byte[] splashImage;

    private class SplashImageReceiver
    implements StreamCallback
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * Counts every byte offered, including bytes dropped after the cap.
         */
        int byteCount = 0;
        boolean tooLarge;

        public
        SplashImageReceiver()
        {
            super();
        }

        public
        void onStart()
        {
        }

        public
        int onData( byte[] buffer, int offset, int count )
        {
            byteCount += count;
            // The cap applies to the running total: once it reaches 1000000 bytes, this chunk and
            // every later one are dropped, and onComplete discards the image. Every chunk is
            // reported as consumed.
            if ( byteCount < 1000000 )
            {
                buf.write( buffer, offset, count );
            }
            else
            {
                tooLarge = true;
            }

            return count;
        }

        public
        void onComplete()
        {
            try
            {
                buf.flush();
                buf.close();

                // responseCode, imageData, the colour bytes and expiry used here are the values
                // that readResponse set.
                if ( ( responseCode == 100 ) && !tooLarge )
                {
                    splashImage = buf.toByteArray();

                    MailApp.getMailController().setSplashImageData( imageData );
                    // The colour bytes are masked to 0..255 because Java bytes are signed; a byte
                    // of -1 becomes 255.
                    app.core.AppSettings.setDynSplashScreenBgColor( Color.rgb( red & 0xFF, green & 0xFF, blue & 0xFF ) );
                    app.core.AppSettings.setDynSplashScreenValidTill( expiry );

                    BusinessLogic.saveSplashImage( splashImage );
                }
            }
            catch ( Exception e )
            {
                logError( e.getMessage() );
            }
        }

        private
        void logError( String error )
        {
            Logger.d( "DynSplashScreenReceiver (Bigobject): " + error );
        }


        public
        void onError( int message )
        {
            logError( "" + message );
        }

        public
        void cancel()
        {
        }

        public
        void onLocalCancel()
        {
            logError( "local cancel" );
        }
    }

    public
    SplashScreenRequest()
    {
        super();
        type = 98;
        requestId = AppSettings.nextStreamId++;
        MailApp.netIo.registerCallback( new SplashImageReceiver(), requestId );
    }

    public
    void readResponse( final DataStream dataStream )
    throws IOException
    {
        if ( responseCode != 3 && responseCode ==
        100 )
        {
            imageData = dataStream.readBytes();
            red = dataStream.readByte();
            green = dataStream.readByte();
            blue = dataStream.readByte();
            expiry = dataStream.readLong();
        }
    }

    public
    void writeRequest( final DataStream dataStream )
    throws IOException
    {
        DisplayMetrics metrics = MailApp.appContext.getResources().getDisplayMetrics();
        byte[] imageData = MailApp.getMailController().getSplashImage();
        if ( imageData == null )
        {
            imageData = new byte[ 0 ];
        }
        // A missing stored image is sent as an empty byte array.
        dataStream.writeBytes( imageData, 0, imageData.length );

        dataStream.writeInt( metrics.widthPixels );
        dataStream.writeInt( metrics.heightPixels );

        // Density classes: low gives 1, medium 2, high and extra high 3, and any other dpi 2.
        int density = 3;
        switch ( metrics.densityDpi )
        {
            case DisplayMetrics.DENSITY_LOW:
                density = 1;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = 2;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = 3;
                break;
            default:
                density = 2;
                break;
        }

        dataStream.writeInt( density );

        dataStream.writeInt( requestId );
    }

    public
    void handleResult()
    {
    }
}
