/*
 * Requests a URL for the third-party wizard and appends "&hl=de" to it. The result is stored as
 * pendingToken, then the wizard is notified. No body is sent, and neither method calls the base
 * class.
 */
package app.request;

import app.io.DataStream;
import app.net2.Request;
import app.settings.AppSettings;
import at.meldalin.mobilemail.activities.AccountWizardThirdParty;

import java.io.IOException;

public class ThirdPartyRequest extends Request
{
	private AccountWizardThirdParty wizard;

	private String url;

	public ThirdPartyRequest(AccountWizardThirdParty wizard)
	{
		type = 135;

		this.wizard = wizard;
	}

	public void handleResult()
	{
		// If readLine returned null, string concatenation yields "null&hl=de".
		url = url + "&hl=de";
		
		AppSettings.pendingToken = url;

		if (wizard != null)
		{
			wizard.onProviderUpdated();
		}
	}

	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
	}

	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		url = stream.readLine();
	}
}
