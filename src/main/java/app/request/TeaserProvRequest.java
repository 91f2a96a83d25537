/*
 * Loads the list of teaser providers. Each record carries ids, domains, server and client type, an
 * optional icon, display texts, optional extra and option sections and an enabled flag. The
 * constructor marks "134" as pending, and handleResult clears it whatever the code. On code 100
 * the parsed list goes to setAccounts, and an APP_TPLOADED broadcast announces it.
 */
package app.request;

import app.io.DataStream;
import app.core.ProviderInfo;
import app.network.PendingRequest;
import app.settings.AppSettings;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.Vector;

public class TeaserProvRequest extends PendingRequest
{
	private Vector<ProviderInfo> teasers;

	public TeaserProvRequest()
	{
		type = 134;
		
		app.core.AppSettings.setPendingAccount("134", true, false);
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			Logger.d("teaseredProvs rquest ok");
			
			app.core.AppSettings.setAccounts(teasers);
			
			MailApp.instance.sendAction("at.meldalin.mobilemail.APP_TPLOADED");
		}
		
		app.core.AppSettings.setPendingAccount("134", false, false);
	}

	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 100)
		{
			int length = stream.readInt();
			
			// Vector rejects a negative length with IllegalArgumentException.
			teasers = new Vector<ProviderInfo>(length);
			
			for (int i = 0; i < length; i++)
            {
	            ProviderInfo info = new ProviderInfo();
	            
	            info.providerId = stream.readInt();
	            info.sortOrder = stream.readInt();
	            
				int count = stream.readInt();
				
				// If allocating the domain array fails, the error is logged along with the
				// requested count.
				try{
					info.domains = new String[count];
				}catch (OutOfMemoryError e1){
					Logger.error("", new Throwable("GetTeaserProv " + count));
				}
	            
	            for (int j = 0; j < count; j++)
	            {
	            	info.domains[j] = stream.readNullableString();
	            }
	            
	            info.serverType = stream.readInt();
	            info.clientMode = stream.readInt();
	            info.hasIcon = stream.readBoolean();
	            
	            // The icon bytes, the extra section and the option section each appear only when
	            // their preceding flag is true.
	            if (info.hasIcon)
	            {
	            	info.iconData = stream.readBytes();
	            }
	            
	            info.name = stream.readNullableString();
	            info.subtitle = stream.readNullableString();
	            info.description = stream.readNullableString();
	            
	            info.infoText = stream.readNullableString();
	            info.logoUrl = stream.readNullableString();
	            info.buttonText = stream.readNullableString();
	            info.linkUrl = stream.readNullableString();
	            
	            info.hasExtra = stream.readBoolean();
	            
	            if (info.hasExtra)
	            {
	            	info.extraFlag = new Boolean(stream.readBoolean());
	            	info.extraText = stream.readNullableString();
	            }
	            
	            info.hasOptions =  stream.readBoolean();
	            
	            if (info.hasOptions)
	            {
	            	info.optionFlag = stream.readBoolean();
	            	info.optionText = stream.readNullableString();
	            }
	            
	            info.enabled = stream.readBoolean();
	            
	            // Every branch, including the final else, adds the record, so each parsed provider
	            // ends up in the list whatever its server type or feature flags.
	            if (info.serverType == 8 && (app.core.AppSettings.isFacebookEnabled() || app.core.AppSettings.isFacebookFeedEnabled()))
	            {
	            	teasers.addElement(info);
	            }	else if (info.serverType == 9 && (app.core.AppSettings.getBooleanPreference("PREFERENCES_FEATURE_TWITTER_MESSAGES_ENABLED", false) || app.core.AppSettings.getBooleanPreference("PREFERENCES_FEATURE_TWITTER_TIMELINE_ENABLED", false))){ 
	            	teasers.addElement(info);
	            }
	            else if (info.serverType == 6 && AppSettings.debugMode)
	            {
		            teasers.addElement(info);
	            }
				else
				{
					teasers.addElement(info);
				}
			}
		}
	}
	
	public void writeRequest(DataStream stream) throws IOException
	{
		// The request carries only the base header.
		super.writeRequest(stream);
	}
}
