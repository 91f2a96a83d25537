/*
 * Passes an account-sync push on to the running mail service's queue. readBody only logs, because
 * this push carries no fields.
 */
package app.request;

import app.settings.Logger;
import at.meldalin.mobilemail.notification.MailService;
import app.io.DataStream;
import app.net2.Request;

public class SyncAccountsPush extends Request{

	@Override
	public final void onFinished(){
	    MailService ms = MailService.getInstance();
	    if (ms != null)
	    	ms.enqueueResponse(this);
	}

	@Override
	public final void readBody(DataStream in){
		Logger.d("SyncAccountsPush");
	}
}
