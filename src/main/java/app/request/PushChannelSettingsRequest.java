/*
 * Reads a message and, on response code 100, one int and three booleans. onFinished copies these
 * into static AppSettings fields before reporting to the processor, if one was given.
 */
package app.request;

import app.core.AppSettings;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.activities.settings.SettingsPushChannelProcessor;

import java.io.IOException;

/**
 * Loads push channel settings into AppSettings.
 */
public class PushChannelSettingsRequest extends PendingRequest
{
	String message;
	int channelId;
	boolean enabled, sound, vibrate;
	SettingsPushChannelProcessor processor;
	
	public PushChannelSettingsRequest(SettingsPushChannelProcessor processor)
	{
		type = 71;
		this.processor = processor;
	}
	
	@Override
	public void onFinished()
	{		
		if (responseCode == 100)
		{
			// The int read as channelId is stored in AppSettings.retryCount.
			AppSettings.retryCount = channelId;
			AppSettings.enabled = enabled;
			// Sound goes to running and vibrate to syncing; SettingsPushChannel reads either.
			AppSettings.running = sound;
			AppSettings.syncing = vibrate;
			if (processor != null)
				processor.onChannelLoaded(true, message);
		}
		else
		{
			// Code 3 also ends here, with a null message, because readResponse returned before
			// reading it.
			if (processor != null) processor.onChannelLoaded(false, message);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 3)
			return;
		
		message = stream.readName();
		if (responseCode == 100)
		{				
			channelId = stream.readInt();
			enabled = stream.readBoolean();
			sound = stream.readBoolean();
			vibrate = stream.readBoolean();
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
	}
}
