/*
 * Fetches the account list, decodes each account record into an ImageData and records each
 * account's status in AppSettings by timestamp. readResponse fills the accounts vector only on
 * response code 100. onFinished then syncs AppSettings with that vector, sends one
 * AccountPictureRequest per account sized to the small account icon, and broadcasts that the
 * accounts were fetched. Both methods test the same code, so onFinished reads accounts only after
 * readResponse has created it.
 */
package app.request;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import app.core.AppSettings;
import app.core.ImageData;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.io.IOException;
import java.util.Vector;

public class AccountListRequest extends PendingRequest
{
	private String text;
	private Vector<ImageData> accounts;
	
	public AccountListRequest()
	{
		type = 119;
	}
	
	@Override
	public void onFinished()
	{		
		if (responseCode == 100)
		{
			AppSettings.syncAccounts(accounts);
			// 26 is the fallback square size if the drawable cannot be loaded; otherwise its
			// minimum height is used as both width and height of each requested picture.
			int wh = 26;
			Drawable dr = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_account_mail_small);
			if (dr != null) wh = dr.getMinimumHeight();
			for (ImageData acc : accounts)
			{
				// The account's current thumbnailBytes go along, and the picture request later
				// overwrites thumbnailBytes and imageBytes on this same object.
				AccountPictureRequest req = new AccountPictureRequest(acc, wh, wh, acc.thumbnailBytes);
				MailApp.sendRequest(req);
			}
			Intent intent = new Intent("at.meldalin.mobilemail.APP_GETACCOUNTS");
			intent.setPackage(app.settings.AppSettings.packageName);
			MailApp.appContext.sendBroadcast(intent);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		// For code 3 nothing past the base header is read, so text and accounts stay unset.
		if (responseCode == 3)
			return;
		
		// The message is read for every code except 3, and it comes before the account fields.
		text = stream.readName();
		if (responseCode == 100)
		{
			int numberAccounts = stream.readInt();
			accounts = new Vector<ImageData>();
			
			// A zero or negative count leaves an empty vector rather than null, so onFinished can
			// still iterate it.
			if (numberAccounts > 0)
			{
				for (int i = 0; i < numberAccounts; i++)
				{	
					ImageData acc = new ImageData();
					acc.timestamp = stream.readLong();
					acc.name = stream.readLabel();
					acc.email = stream.readLabel();
					acc.height = stream.readInt();
					acc.size = stream.readInt();
					acc.quality = stream.readInt();
					acc.type = stream.readInt();
					acc.valid = stream.readBoolean();
					// The status int is stored in AppSettings by timestamp, not on the ImageData, but
					// still must be read in this position.
					AppSettings.setAccountStatus(acc.timestamp, stream.readInt());
					acc.label = stream.readName();
					acc.cached = stream.readBoolean();			
					accounts.addElement(acc);
				}
			}
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{		
		super.writeRequest(stream);
	}
}
