/*
 * Fetches one account's notification settings and decodes them into an AccountSettings2. With a
 * processor, the result or null goes to onPushChannelResult. With no processor, a successful
 * result is saved through the mail controller under accountId, and a failure is dropped.
 */
package app.request;

import app.core.AccountSettings2;
import app.core.BitFlags;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;

import java.io.IOException;

public class SettingsFetchRequest extends PendingRequest
{
	private long accountId;
	private AccountSettings2 settingsEntry;
	private SettingsProcessor processor;
	private String message;
	
	public SettingsFetchRequest(long accountId, SettingsProcessor processor)
	{
		type = 23;
		this.accountId = accountId;
		this.processor = processor;
	}

	@Override
	public void onFinished()
	{	
		if (responseCode == 100)
		{
			if (processor != null)
			{
				processor.onPushChannelResult(settingsEntry, message);
			}
			else
			{
				MailApp.getMailController().saveSettings(accountId, settingsEntry);
			}
		}
		else
		{
			// Code 3 reaches this branch with a null message, because readResponse stops before
			// reading it.
			if (processor != null) processor.onPushChannelResult(null, message);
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
			// accountId is overwritten with the id from the response, so the save in onFinished
			// uses the server's id rather than the one sent.
			accountId = stream.readLong();
			settingsEntry = new AccountSettings2();
			settingsEntry.notificationsOn = stream.readBoolean();
			settingsEntry.autoSave = stream.readBoolean();
			settingsEntry.fromHour = stream.readInt();
			settingsEntry.tillHour = stream.readInt();
			settingsEntry.atMostHours = stream.readInt();
			settingsEntry.weekdays = new BitFlags(stream.readInt());
			settingsEntry.soundOn = stream.readBoolean();
			settingsEntry.vibrationOn = stream.readBoolean();
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		stream.writeLong(accountId);
	}
}
