/*
 * Sends a purchase for the add-on named by addon.port and addon.username. On code 100 it marks
 * that add-on as bought in the settings, with no cancellation and an expiry of -1. The Buy screen
 * then gets the response code and server text through its handler.
 */
package app.request;

import app.io.DataStream;
import android.os.Message;
import app.core.AppSettings;
import app.core.ServerSettings;
import app.net2.Request;
import at.meldalin.mobilemail.activities.Buy;

import java.io.IOException;

public class BuyRequest extends Request
{
	private ServerSettings addon;

	private Buy buyActivity;

	private boolean cached;
	private String text;

	public BuyRequest(Buy buy, ServerSettings addon)
	{
		type = 88;

		buyActivity = buy;
		this.addon = addon;
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			// Port 1 selects one add-on and port 2 the other. When the response's cached flag is
			// true, the other add-on is granted the same way.
			if(addon.port == 1){
				AppSettings.setAddonMoreMailBought(true);
				AppSettings.setAddonMoreMailCanceled(false);
				AppSettings.setAddonMoreMailExpDate(-1);
				
				if(cached){
					AppSettings.setAddonMoreMailBusinessBought(true);
					AppSettings.setAddonMoreMailBusinessCanceled(false);
					AppSettings.setAddonMoreMailBusinessExpDate(-1);
				}	
			}else if(addon.port == 2){
				AppSettings.setAddonMoreMailBusinessBought(true);
				AppSettings.setAddonMoreMailBusinessCanceled(false);
				AppSettings.setAddonMoreMailBusinessExpDate(-1);
				
				if(cached){
					AppSettings.setAddonMoreMailBought(true);
					AppSettings.setAddonMoreMailCanceled(false);
					AppSettings.setAddonMoreMailExpDate(-1);
				}	
			}
		}
		
		// what holds the response code. obj holds the server text, which is null unless the code
		// was 100.
		if (buyActivity != null)
		{
			Message msg = new Message();
			msg.what = responseCode;
			msg.obj = text;
			
			buyActivity.resultHandler.sendMessage(msg);
		}
	}

	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		// This does not call super, and the body is read only for code 100.
		if (responseCode == 100)
		{
			text = stream.readString();
			cached = stream.readBoolean();
		}
	}

	public void writeRequest(DataStream stream) throws IOException
	{
		// No base header is written here; the body holds only the port and username.
		stream.writeInt(addon.port);
		stream.writeString(addon.username);
	}
}
