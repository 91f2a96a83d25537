/*
 * Sends a push channel id as request type 72 and reports to the processor true for code 100 and
 * false for any other code. processor is called without a null check, so it must be non-null.
 */
package app.request;

import app.io.DataStream;
import app.network.PendingRequest;
import at.meldalin.mobilemail.activities.settings.SettingsPushChannelProcessor;

import java.io.IOException;

public class PushChannelRequest extends PendingRequest
{
	private int channelId;
	
	SettingsPushChannelProcessor processor;

	public PushChannelRequest(SettingsPushChannelProcessor processor, int channelId)
	{
		type = 72;
		this.processor = processor;
		this.channelId = channelId;
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			processor.onChannelSaved(true);
		}
		else
		{
			processor.onChannelSaved(false);
		}
	}

	public void writeRequest(DataStream s) throws IOException
	{
		super.writeRequest(s);
		s.writeInt(channelId);
	}

	public void readResponse(DataStream s) throws IOException
	{
		super.readResponse(s);
	}
}
