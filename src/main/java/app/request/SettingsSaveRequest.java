/*
 * Saves an account's notification settings to the server. It sends the notification, auto-save,
 * hour-window, weekday, sound and vibration fields plus a flag, then reports success (code 100)
 * and the server's label to the processor.
 */
package app.request;

import app.io.DataStream;
import app.core.AccountSettings2;
import app.network.PendingRequest;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;

import java.io.IOException;

public class SettingsSaveRequest extends PendingRequest
{
	private String label;

	private boolean flag;

	private long accountId;

	private SettingsProcessor processor;
	private AccountSettings2 data;

	public SettingsSaveRequest(long id, AccountSettings2 data, boolean flag, SettingsProcessor processor)
	{
		type = 30;

		accountId = id;
		this.data = data;
		this.flag = flag;

		this.processor = processor;
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			// The outcome of this save is reported with label, which is null when the code was 3.
			processor.onPushChannelSaved(true, label);
		}
		else
		{
			processor.onPushChannelSaved(false, label);
		}
	}

	public void readResponse(DataStream s) throws IOException
	{
		super.readResponse(s);

		if (responseCode != 3)
		{
			label = s.readString();
		}
		if (responseCode == 100)
		{
			// On code 100 the server's value replaces flag, so until then the field holds the
			// value that was sent.
			flag = s.readBoolean();
		}
	}

	public void writeRequest(DataStream s) throws IOException
	{
		super.writeRequest(s);

		s.writeLong(accountId);
		s.writeBoolean(data.notificationsOn);
		s.writeBoolean(data.autoSave);
		s.writeInt(data.fromHour);
		s.writeInt(data.tillHour);
		s.writeInt(data.atMostHours);
		// The weekday selection travels as one flag int.
		s.writeInt(data.weekdays.getFlags());
		s.writeBoolean(data.soundOn);
		s.writeBoolean(data.vibrationOn);
		s.writeBoolean(flag);
	}
}
