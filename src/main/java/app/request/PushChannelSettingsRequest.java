package app.request;

import app.core.AppState;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.activities.settings.SettingsPushChannelProcessor;

import java.io.IOException;

/**
 * Loads push channel settings into AppState.
 */
public class PushChannelSettingsRequest extends PendingRequest
{
	String message;
	int channelId;
	boolean enabled, sound, vibrate;
	SettingsPushChannelProcessor processor;
	
	public PushChannelSettingsRequest(SettingsPushChannelProcessor processor)
	{
		what = 71;
		this.processor = processor;
	}
	
	@Override
	public void onFinished()
	{		
		if (status == 100)
		{
			AppState.retryCount = channelId;
			AppState.enabled = enabled;
			// Both sound and vibrate write AppState.syncing, so vibrate's value is the one kept.
			AppState.syncing = sound;
			AppState.syncing = vibrate;
			if (processor != null)
				processor.onChannelLoaded(true, message);
		}
		else
		{
			if (processor != null) processor.onChannelLoaded(false, message);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (status == 3)
			return;
		
		// The message is read for every status except 3, so failure callbacks still get it.
		message = stream.readName();
		if (status == 100)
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
