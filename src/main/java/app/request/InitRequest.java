/*
 * Runs the startup handshake with the server. The constructor marks the request "136" as pending.
 * writeRequest sends the installation, device, version, locale and push-registration data.
 * readResponse walks a long reply in fixed order, whose layout depends on the response code. It
 * stores most values straight into the static fields of both the app.core and app.settings
 * AppSettings classes, and it must read every field, used or not, to keep the stream aligned.
 * handleResult applies the outcome, may start the teaser and registration-ID requests, and clears
 * the pending marker.
 */
package app.request;

import app.io.DataStream;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import app.core.AppInfo;
import app.core.ImageData;
import app.core.ProviderInfo;
import app.core.ServerInfo;
import app.core.ServerSettings;
import app.core.TimedEntry;
import app.network.PendingRequest;
import app.settings.AppSettings;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class InitRequest extends PendingRequest
{
	private Vector<ImageData> accounts;

	private String statusText;

	private int remoteVersion;

	private String serverKey;

	/**
	 * writeRequest stores here the registration ID it sends. handleResult uses it to decide
	 * whether the ID still needs its own request.
	 */
	private String cachedId = null;
	
	public InitRequest()
	{
		type = 136;
		// The "136" entry is set while this request is outstanding. handleResult clears it for
		// every response code.
		app.core.AppSettings.setPendingAccount("startupturnwheel", false, false);
		app.core.AppSettings.setPendingAccount("136", true, false);
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			Logger.d("INIT Request DONE");
			
			app.settings.AppSettings.setInstallationId(serverKey);
			app.core.AppSettings.setUnknownUser(false);
			app.core.AppSettings.setBooleanPreference("deviceStolen", false);

			AppSettings.notificationsEnabled = true;

			// The same editor is applied after inittime and committed after mailparseversion, so
			// the second write also persists the parse version.
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit();
			edit.putLong("inittime", System.currentTimeMillis());
			edit.apply();
			edit.putInt("mailparseversion", AppSettings.mailParseVersion);
			edit.commit();
			
			AppSettings.saveStringPreference("simnumber", AppSettings.subscriberId);
			AppSettings.simNumber = AppSettings.subscriberId;
			
			app.core.AppSettings.resetBannerStartClicks();
			app.core.AppSettings.resetBannerHomeClicks();

			// accounts was filled by readResponse for this same code 100.
			app.core.AppSettings.syncAccounts(accounts);

			MailApp.sendRequest(new TeaserProvRequest());

			// The ID is sent separately only if writeRequest had none but one exists now. For
			// example, "" was sent earlier and getGcmRegId now returns a value, so a
			// RegistrationIdRequest is queued.
			if (cachedId == null || cachedId.length() == 0)
			{
				String idtemp = AppSettings.getGcmRegId();

				if (idtemp != null && idtemp.length() > 0)
				{
					MailApp.sendRequest(new RegistrationIdRequest(idtemp));
				}
			}
		}

		// status 105 leaves the state untouched
		if (responseCode != 105)
		{
			// 106 stops all mail work and records the device-stolen flag, which a successful init
			// resets.
			if (responseCode == 106)
			{
				Logger.d("initrequest - RESP_DEVICE_STOLEN");
				MailApp.getMailController().stopAll();
				app.core.AppSettings.setBooleanPreference("deviceStolen", true);
			}
			else if (responseCode == 101)
			{
				// 101 blanks the stored installation ID, marks the user unknown and turns
				// notifications off.
				AppSettings.saveStringPreference("installationid", "");
				
				app.core.AppSettings.setUnknownUser(true);

				AppSettings.notificationsEnabled = false;
			}
			else if (responseCode == 109)
			{
				Logger.d("privacy broadcast sent");
				MailApp.instance.sendAction("at.meldalin.mobilemail.BC_APP_PRIVACYCHECKNEEDED");
			}
			else if (responseCode != 100)
			{
				// Any code not handled above turns notifications off, while 100 broadcasts
				// APP_INIT.
				AppSettings.notificationsEnabled = false;
			}
			else
			{
				MailApp.instance.sendAction("at.meldalin.mobilemail.APP_INIT");
			}
		}

		// This runs for every code, including 105.
		app.core.AppSettings.setPendingAccount("136", false, false);
	}

	public void readResponse(DataStream s) throws IOException
	{
		super.readResponse(s);

		// Code 3 carries no body past the base response.
		if (responseCode != 3)
		{
			statusText = s.readString();
			

			// 109 carries the same error text and server list that closes a code-100 reply, and it
			// forces reloadRequested.
			if (responseCode == 109)
			{
				app.core.AppSettings.reloadRequested = true;

				app.core.AppSettings.lastError = s.readString();

				int length = s.readInt();
				// ArrayList rejects a negative length with IllegalArgumentException, so the
				// server's count must be zero or more.
				app.core.AppSettings.entries = new ArrayList<ServerInfo>(length);

				for (int i = 0; i < length; i++)
				{
					ServerInfo item = new ServerInfo();

					item.host = s.readNullableString();
					item.useSsl = s.readBoolean();
					item.portNumber = s.readInt();

					app.core.AppSettings.entries.add(item);
				}
			}
			else if (responseCode == 105)
			{
				// For 105, busy is true. For 100, the same three values come with busy false, and
				// only when canSetup is set.
				app.core.AppSettings.busy = true;

				app.core.AppSettings.scale = s.readFloat();
				app.core.AppSettings.count = s.readInt();
				app.core.AppSettings.prepEmail = s.readString();
			}
			else if (responseCode == 100)
			{
				serverKey = s.readString();
				boolean canSetup = s.readBoolean();

				if (canSetup)
				{
					app.core.AppSettings.busy = false;

					app.core.AppSettings.scale = s.readFloat();
					app.core.AppSettings.count = s.readInt();
					app.core.AppSettings.prepEmail = s.readString();
				}

				// Values that are skipped are still read so that the later fields line up.
				s.readInt();
				s.readBoolean();

				int length = s.readInt();

				accounts = new Vector<ImageData>();

				if (length > 0)
				{
					// Each record ends with a status int, stored by the account's timestamp, then
					// a label and a cached flag.
					for (int i = 0; i < length; i++)
					{
						ImageData item = new ImageData();

						item.timestamp = s.readTimestamp();
						item.name = s.readNullableString();
						item.email = s.readNullableString();
						item.height = s.readInt();
						item.size = s.readInt();
						item.quality = s.readInt();
						item.type = s.readInt();
						item.valid = s.readBoolean();

						app.core.AppSettings.setAccountStatus(item.timestamp, s.readInt());

						item.label = s.readString();
						item.cached = s.readBoolean();

						accounts.addElement(item);

					}
				}

				// The prepared-account message and size are present only when this flag is set.
				boolean hasPrepAccount = s.readBoolean();

				if (hasPrepAccount)
				{
					int size = s.readInt();
					String message = s.readString();

					app.core.AppSettings.setPrepAccount(message, size);
				}

				s.readTimestamp();
				
				AppSettings.accountId = s.readInt();

				AppSettings.mailParseVersion = s.readInt();

				// Each optional string is preceded by a presence flag and is dropped.
				if (s.readBoolean())
				{
					s.readString();
				}
				if (s.readBoolean())
				{
					s.readString();
				}

				int syncCount = s.readInt();

				app.core.AppSettings.pendingSyncs = new Vector<TimedEntry>(syncCount);

				for (int i = 0; i < syncCount; i++)
				{
					// Java evaluates arguments left to right, so each entry is read as a long,
					// then a boolean, then an int.
					TimedEntry item = new TimedEntry(s.readLong(), s.readBoolean(), s.readInt());

					app.core.AppSettings.pendingSyncs.add(item);
				}

				// The sync flag exists only when there was at least one entry. With zero entries,
				// syncRequested keeps its earlier value.
				if (syncCount > 0)
				{
					boolean syncNeeded = s.readBoolean();
					app.core.AppSettings.syncRequested = syncNeeded;

					if (app.core.AppSettings.syncRequested)
					{
						s.readString(); // not used
					}
				}

				// This flag gates a payload, a query int and six RGB triples.
				AppSettings.autoLoginEnabled = s.readBoolean();
				if (AppSettings.autoLoginEnabled)
				{
					AppSettings.pendingPayload = s.readString();
					AppSettings.pendingQuery = s.readInt();

					// Each triple is read in red, green, blue order, because argument evaluation
					// runs left to right.
					AppSettings.primaryColor = toColor(s.readByte(), s.readByte(), s.readByte());
					AppSettings.retryCount = toColor(s.readByte(), s.readByte(), s.readByte());
					AppSettings.sessionState = toColor(s.readByte(), s.readByte(), s.readByte());
					AppSettings.connectTimeout = toColor(s.readByte(), s.readByte(), s.readByte());
					AppSettings.readTimeout = toColor(s.readByte(), s.readByte(), s.readByte());
					AppSettings.maxRetries = toColor(s.readByte(), s.readByte(), s.readByte());

				}

				boolean flag = s.readBoolean();
				app.core.AppSettings.setDynSplashScreenEnabled(flag);
					
				s.readBoolean();

				s.readBoolean();

				// The whole billing block is present only when billing is enabled.
				flag = s.readBoolean();
				app.core.AppSettings.setWithBilling(flag);
				if (app.core.AppSettings.isWithBilling())
				{
					remoteVersion = s.readInt();
				
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailBought(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailTrial(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailCancelable(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailCanceled(flag);
					long longFlag = s.readTimestamp();
					app.core.AppSettings.setAddonMoreMailExpDate(longFlag);
					
					length = s.readInt();
					
					// With a length of 0 the vector is not replaced, so pendingUpdates keeps
					// whatever it held before. The same holds for pendingRemovals below.
					if (length > 0)
					{
						app.core.AppSettings.pendingUpdates = new Vector<ServerSettings>();
						
						for (int i = 1; i <= length; i++)
						{
							ServerSettings info = new ServerSettings();
							
							info.username = s.readString();
							info.password = s.readString();
							info.host = s.readNullableString();
							info.useSsl = s.readBoolean();
							// Port 1 tags entries of the first add-on and port 2 those of the
							// business add-on, which is the same split BuyRequest uses.
							info.port = 1;
							
							app.core.AppSettings.pendingUpdates.addElement(info);
						}
					}
					
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailBusinessBought(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailBusinessIsTrial(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailBusinessCancelable(flag);
					flag = s.readBoolean();
					app.core.AppSettings.setAddonMoreMailBusinessCanceled(flag);
					longFlag = s.readTimestamp();
					app.core.AppSettings.setAddonMoreMailBusinessExpDate(longFlag);
					
					length = s.readInt();
					
					if (length > 0)
					{
						app.core.AppSettings.pendingRemovals = new Vector<ServerSettings>();
						
						for (int i = 1; i <= length; i++)
						{
							ServerSettings info = new ServerSettings();
							
							info.username = s.readString();
							info.password = s.readString();
							info.host = s.readNullableString();
							info.useSsl = s.readBoolean();
							info.port = 2;
							
							app.core.AppSettings.pendingRemovals.addElement(info);
						}
					}
					
				}
				
				s.readBoolean();
				
				flag = s.readBoolean();
				app.core.AppSettings.setUnifiedInboxEnabled(flag);
				
				flag = s.readBoolean();
				AppSettings.debugMode = flag;
				
				flag = s.readBoolean();
				app.core.AppSettings.setFacebookEnabled(flag);

				flag = s.readBoolean();
				app.core.AppSettings.setFacebookFeedEnabled(flag);
				
				flag = s.readBoolean();
				app.core.AppSettings.setBooleanPreference("PREFERENCES_FEATURE_TWITTER_MESSAGES_ENABLED", flag);
				
				flag = s.readBoolean();
				app.core.AppSettings.setBooleanPreference("PREFERENCES_FEATURE_TWITTER_TIMELINE_ENABLED", flag);
				
				
				flag = s.readBoolean();
				app.core.AppSettings.setSocialInboxEnabled(flag);
				
				flag = s.readBoolean();
				app.core.AppSettings.setWhitelistEnabled(flag);
				
				flag = s.readBoolean();
				app.core.AppSettings.setFavoritesEnabled(flag);
				
				flag = s.readBoolean();
				app.core.AppSettings.setVvmEnabled(flag);
	
				// further properties are sent but not used
				s.readBoolean();
				s.readString();
				s.readString();
				s.readBoolean();
				s.readBoolean();
				s.readBoolean();
				s.readBoolean();
				s.readBoolean();
				s.readBoolean();
				s.readBoolean();
				s.readString();
				s.readString();
				s.readInt();
				s.readInt();
				s.readBoolean();
				
				
				// Only bit 0 gates the provider block. For example, flags 3 or 1 read it, and 2
				// skips it, leaving defaultAccount unchanged.
				int providerFlags = s.readInt();
				
				if ((providerFlags & 1) != 0)
				{
					ProviderInfo info = new ProviderInfo();
					
					info.accountId = s.readLong();
					info.accountName = s.readString();
					
					info.serverType = s.readInt();
					info.clientMode = s.readInt();
					
					info.name = s.readNullableString();
					info.heading = s.readNullableString();
					info.caption = s.readNullableString();
					
					info.note = s.readNullableString();
					
					info.subtitle = s.readNullableString();
					info.description = s.readNullableString();

					info.infoText = s.readNullableString();
					info.logoUrl = s.readNullableString();
					info.buttonText = s.readNullableString();
					info.linkUrl = s.readNullableString();
					
					info.hasExtra = s.readBoolean();
					info.extraFlag = s.readBoolean();
					
					info.extraText = s.readNullableString();
					
					info.hasOptions = s.readBoolean();
					info.optionFlag = s.readBoolean();
					info.optionText = s.readNullableString();
					
					app.core.AppSettings.defaultAccount = info;
				}
				
				
				// The reload flag comes last. When true, the error text and server list follow,
				// laid out as for code 109.
				app.core.AppSettings.reloadRequested = s.readBoolean();

				if (app.core.AppSettings.reloadRequested)
				{
					app.core.AppSettings.lastError = s.readString();
					
					int length_ = s.readInt();
					app.core.AppSettings.entries = new ArrayList<ServerInfo>(length_);

					for (int j = 0; j < length_; j++)
					{
						ServerInfo item = new ServerInfo();

						item.host = s.readNullableString();
						item.useSsl = s.readBoolean();
						item.portNumber = s.readInt();
						
						app.core.AppSettings.entries.add(item);
					}
				}
				

			}
		}
	}

	/**
	 * Masking turns each signed byte into the range 0 to 255 before Color.rgb. For example, byte
	 * -1 becomes 255.
	 */
	private int toColor(byte r, byte g, byte b)
	{
		return Color.rgb(r & 0xFF, g & 0xFF, b & 0xFF);
	}

	public void writeRequest(DataStream s) throws IOException
	{
		super.writeRequest(s);

		s.writeString(AppSettings.installationId);
		s.writeString(AppSettings.simSerial);
		// The version float is parsed from "major.minor". For example, major 2 and minor 5 send
		// 2.5f.
		s.writeFloat(Float.valueOf(AppSettings.majorVersion + "." + AppSettings.minorVersion).floatValue());
		s.writeInt(AppSettings.appVersionCode);
		s.writeString(AppSettings.clientType);

		s.writeInt(AppInfo.getAppFlavorCode());

		s.writeString(AppSettings.language);
		s.writeString(AppSettings.country);

		s.writeInt(50009);

		cachedId = AppSettings.getGcmRegId();

		// An empty string is written when no registration ID exists, and handleResult later sees
		// that case through cachedId.
		if (cachedId != null && cachedId.length() > 0)
		{
			s.writeString(cachedId);
		}
		else
		{
			s.writeString("");
		}

		// A constant 0 comes first, then the banner home click count, then the selected index.
		s.writeInt(0);
		s.writeInt(app.core.AppSettings.getBannerHomeClicked());
		
		s.writeInt(app.core.AppSettings.selectedIndex);
	}
}
