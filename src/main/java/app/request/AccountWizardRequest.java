/*
 * Sends an account set-up request from the wizard and hands the server's verdict back to it. The
 * constructor copies the wizard inputs and clears the settings' protocol list. writeRequest then
 * serialises those settings, with a field sequence that depends on wizardType and authMode.
 * readResponse parses a token plus a result block chosen by the response code, and writes some
 * results back into the shared settings object. handleResult reads the account and token that
 * readResponse filled in, so it depends on that parse having run first.
 */
package app.request;

import app.io.DataStream;
import app.core.AccountSettings;
import app.core.AppSettings;
import app.core.ImageData;
import app.network.PendingRequest;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activities.AccountWizard;

import java.io.IOException;

public class AccountWizardRequest extends PendingRequest
{
	private boolean autoSetup;

	private boolean secure;

	private boolean verified;

	private AccountWizard wizard;

	private AccountSettings settings;

	private int wizardType;

	private String token;

	private int mode = -1;

	private ImageData account;

	public AccountWizardRequest(AccountSettings settings, int mode, boolean secure, boolean autoSetup, boolean verified, AccountWizard wizard)
	{
		type = 118;

		this.wizard = wizard;
		this.settings = settings;
		// This changes the caller's settings object. The list stays null unless a later code-104
		// response for wizardType 0 refills it.
		this.settings.protocols = null;

		// A selected account gives type 1 and anything else gives 0. The value picks both the
		// fields written and the fields expected back.
		wizardType = settings.selected ? 1 : 0;

		this.mode = mode;

		this.secure = secure;
		this.autoSetup = autoSetup;
		this.verified = verified;
	}

	public void handleResult()
	{
		if (responseCode == 100)
		{
			// mode always comes from the constructor. The prepared account is cleared only when
			// the caller passed something other than -1.
			if (mode != -1)
			{
				AppSettings.clearPrepAccount();
			}
		}
		else if (responseCode == 218)
		{
			MailApp.sendRequest(new NoopRequest());
		}

		// The wizard is told about every response code. account is null unless code 100 was
		// parsed, and token is null when the code was 3.
		wizard.setState(responseCode, account, token);
	}

	public void readResponse(DataStream s) throws IOException
	{
		super.readResponse(s);

		// Code 3 carries nothing past the base response.
		if (responseCode != 3)
		{
			token = s.readNullableString();

			if (responseCode == 100)
			{
				account = new ImageData();

				account.timestamp = s.readTimestamp();
				account.name = s.readNullableString();
				account.email = s.readNullableString();

				account.height = s.readInt();
				account.size = s.readInt();
				account.quality = s.readInt();

				account.type = s.readInt();
				account.valid = s.readBoolean();

				account.setSignature(s.readNullableString());
				// The label comes from the local settings, not from the stream.
				account.label = settings.getEmail();
			}
			else if (wizardType == 0)
			{
				if (responseCode == 104)
				{
					int count = s.readInt();

					// A count of 0 gives an empty array, not null.
					settings.protocols = new int[count];

					if (count > 0)
					{
						for (int i = 0; i < count; i++)
						{
							settings.protocols[i] = s.readInt();
						}
					}
				}
			}

			if (wizardType == 0)
			{
				// 102 and 103 already pass the general clause, so in effect every code except 200,
				// 101, 216, 218, 104 and 233 reads an auth mode. For example, code 100 on
				// wizardType 0 reads the account block and then this int.
				if (responseCode == 102 || responseCode == 103 || (responseCode != 200 && responseCode != 101 && responseCode != 216 && responseCode != 218 && responseCode != 104 && responseCode != 233))
				{
					settings.authMode = s.readInt();

					if (settings.authMode == 3)
					{
						settings.deleted = true;
					}
				}
			}
		}
	}

	public void writeRequest(DataStream s) throws IOException
	{
		super.writeRequest(s);

		s.writeInt(wizardType);
		s.writeNullableString(settings.name);
		s.writeNullableString(settings.displayName);
		s.writeNullableString(settings.getEmail());

		// Type 1 adds only the fixed 50009 after the shared name, display-name and email fields.
		if (wizardType == 1)
		{
			s.writeInt(50009);
		}
		else if (wizardType == 0)
		{
			s.writeNullableString(settings.getPassword());

			s.writeInt(settings.authMode);

			// The username is added for auth modes 2 and 3, and the server only for mode 3, so the
			// byte layout depends on authMode.
			if (settings.authMode == 2 || settings.authMode == 3)
			{
				s.writeNullableString(settings.getUsername());
			}
			if (settings.authMode == 3)
			{
				s.writeNullableString(settings.getServer());
			}

			s.writeInt(settings.protocol);
			s.writeInt(50009);
			s.writeInt(mode);
		}

		// These three flags close the body for both wizard types.
		s.writeBoolean(secure);
		s.writeBoolean(autoSetup);
		s.writeBoolean(verified);
	}
}
