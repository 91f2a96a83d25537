/*
 * Sends two boolean flags and reads back a token, four strings and a counted list of strings; the
 * strings and list go only to the debug log. onFinished stores the token in AppSettings.lastError
 * and, if a wizard activity was given, tells it that the provider was refreshed.
 */
package app.request;

import app.io.DataStream;
import app.net2.Request;
import app.settings.AppSettings;
import app.settings.Logger;

import at.meldalin.mobilemail.activities.AccountWizardThirdParty;

import java.io.IOException;

public class AccountWizardRequest2 extends Request
{
	private boolean flagOne;
	private boolean flagTwo;
	private AccountWizardThirdParty wizard;
	private String token;
	
	public AccountWizardRequest2(boolean flagOne, boolean flagTwo, AccountWizardThirdParty wizardActivity)
	{
		type = 94;
		this.flagOne = flagOne;
		this.flagTwo = flagTwo;
		wizard = wizardActivity;
	}
	
	@Override
	public void onFinished()
	{	
		AppSettings.lastError = token;		
		if (wizard != null) wizard.onProviderRefreshed(); 		
	}

	@Override
	public void readResponse(DataStream stream) throws IOException
	{	
		token = stream.readString();
		// The four strings and the list must still be read in this order to consume the response,
		// even though their values are not kept.
		Logger.d("1 " + stream.readString());
		Logger.d("2 " + stream.readString());
		Logger.d("3 " + stream.readString());
		Logger.d("4 " + stream.readString());
		int count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			Logger.d("a " + stream.readString());
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		stream.writeBoolean(flagOne);
		stream.writeBoolean(flagTwo);
	}
}
