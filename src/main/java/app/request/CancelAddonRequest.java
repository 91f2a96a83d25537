/*
 * Asks the server to cancel an add-on chosen by mode and applies the result to the stored add-on
 * flags. The reply's flag extends the cancellation to the other add-on. The reply's delay becomes
 * the expiry date. The result code and text then go to the processor's handler.
 */
package app.request;

import app.io.DataStream;
import android.os.Message;
import app.core.AppSettings;
import app.net2.Request;
import at.meldalin.mobilemail.activities.settings.CancelAddonProcessor;

import java.io.IOException;

public class CancelAddonRequest extends Request
{
	private int mode;

	private CancelAddonProcessor processor;
	
	private String text;
	private boolean flag;
	private long delay;

	public CancelAddonRequest(int mode, CancelAddonProcessor processor)
	{
		type = 89;
		
		this.mode = mode;
		this.processor = processor;
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			// Mode 1 cancels the first add-on and any other mode cancels the business one. A delay
			// of 0 or less also clears the bought flag. A positive delay keeps the add-on bought
			// until that expiry.
			if(mode ==1){
				AppSettings.setAddonMoreMailCanceled(true);
				AppSettings.setAddonMoreMailExpDate(delay);
				if (delay <= 0)
					AppSettings.setAddonMoreMailBought(false);
				
				if(flag){
					AppSettings.setAddonMoreMailBusinessCanceled(true);
					AppSettings.setAddonMoreMailBusinessExpDate(delay);
					if (delay <= 0)
						AppSettings.setAddonMoreMailBusinessBought(false);
				}
				
			}else{
				AppSettings.setAddonMoreMailBusinessCanceled(true);
				AppSettings.setAddonMoreMailBusinessExpDate(delay);
				if (delay <= 0)
					AppSettings.setAddonMoreMailBusinessBought(false);
				
				if(flag){
					AppSettings.setAddonMoreMailCanceled(true);
					AppSettings.setAddonMoreMailExpDate(delay);
					if (delay <= 0)
						AppSettings.setAddonMoreMailBought(false);
				}
			}
		}

		if (processor != null)
		{
			Message msg = new Message();
			msg.what = responseCode;
			msg.obj = text;

			processor.resultHandler.sendMessage(msg);
		}
	}

	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		// Text is read for every code except 3. The flag and the delay follow only for code 100.
		if (responseCode != 3)
		{
			text = stream.readString();

			if (responseCode == 100)
			{
				flag = stream.readBoolean();
				delay = stream.readTimestamp();
			}
		}
	}

	public void writeRequest(DataStream stream) throws IOException
	{
		// Only the mode is sent, with no base header.
		stream.writeInt(mode);
	}
}
