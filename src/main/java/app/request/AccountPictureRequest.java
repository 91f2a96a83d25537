/*
 * Requests a resized picture for one account by sending its timestamp, current picture bytes and
 * target size. On response code 100 the returned thumbnail and full image are written back into
 * the same ImageData. onFinished then stores that image through the mail controller and sends the
 * account-update action.
 */
package app.request;

import app.core.ImageData;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class AccountPictureRequest extends PendingRequest
{
	private ImageData account;
	private byte[] pictureBytes;
	private int width, height;
	
	public AccountPictureRequest(ImageData account, int width, int height, byte[] pictureBytes)
	{
		type = 116;
		this.account = account;
		this.width = width;
		this.height = height;
		this.pictureBytes = pictureBytes;
	}	
	
	@Override
	public void onFinished()
	{		
		// The image bytes must be present; they are set by readResponse on code 100 or were
		// already on the account.
		if (account != null && account.imageBytes != null && responseCode == 100)
		{
			MailApp.getMailController().storeImage(account);
			MailApp.instance.sendAction("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS");
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 3)
			return;
		
		if (responseCode == 100 && account != null)
		{
			account.thumbnailBytes = stream.readBytes();
			account.imageBytes = stream.readBytes();
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		// Precondition: account is not null here, because its timestamp is read without a check.
		stream.writeLong(account.timestamp);
		// A null pictureBytes is passed with length 0, so no length lookup is made on null.
		stream.writeBytes(pictureBytes, 0, (pictureBytes == null) ? 0 : pictureBytes.length);
		stream.writeInt(width);
		stream.writeInt(height);
	}
}
