/*
 * Reads a configuration block straight into static AppSettings fields: a pending account string,
 * three link, package and class names, a pending folder and a counted list of server hosts.
 * onFinished saves only the three names as string preferences, then tells the wizard, if set, to
 * reset its provider.
 */
package app.request;

import app.io.DataStream;
import app.net2.Request;
import app.settings.AppSettings;
import at.meldalin.mobilemail.activities.AccountWizardThirdParty;

import java.io.IOException;

public class SocialConfigRequest extends Request
{
	AccountWizardThirdParty wizard;
	
	public SocialConfigRequest(AccountWizardThirdParty wizardActivity)
	{
		type = 86;
		wizard = wizardActivity;
	}

	@Override
	public void onFinished()
	{	
		AppSettings.saveStringPreference("fbmarketlink", AppSettings.facebookMarketLink);
		AppSettings.saveStringPreference("fbpackage", AppSettings.facebookPackage);
		AppSettings.saveStringPreference("fbclass", AppSettings.facebookClass);
		if (wizard != null) wizard.onProviderReset();		
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{	
		AppSettings.pendingAccount = stream.readString();
		AppSettings.facebookMarketLink = stream.readName();
		AppSettings.facebookPackage = stream.readName();
		AppSettings.facebookClass = stream.readName();
		AppSettings.pendingFolder = stream.readName();
		
		int count = stream.readInt();
		// A count of zero or less sets serverHosts to null rather than an empty array, so code
		// that reads it must check for null.
		if (count > 0)
		{
			AppSettings.serverHosts = new String[count];
			for (int i = 0; i < count; i++)
			{
				String value = stream.readName();
				AppSettings.serverHosts[i] = value;
			}
		}
		else
		{
			AppSettings.serverHosts = null;
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		// The whole request body is these two false flags.
		stream.writeBoolean(false);
		stream.writeBoolean(false);
	}
}
