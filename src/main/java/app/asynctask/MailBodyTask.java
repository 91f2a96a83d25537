/*
 * Collects a mail body streamed under a given request id and appends it to the message. All work
 * happens in a stream callback registered in onPreExecute, and doInBackground does nothing. On
 * completion the message's status is set to 10, it is saved, and a SERVICE_MAILBODY broadcast
 * carries its id. Errors and cancels also set status 10, update the message and send the same
 * broadcast.
 */
package app.asynctask;

import android.content.Intent;
import android.os.AsyncTask;

import at.meldalin.mobilemail.MailApp;

import app.core.MailMessage;
import app.net2.Connection;
import app.net2.StreamCallback;
import app.settings.AppSettings;
import app.settings.Logger;

import java.io.ByteArrayOutputStream;

public class MailBodyTask extends AsyncTask <Void, Void, Void> {

	private int requestId;
	private MailMessage message;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();	
	private int receivedBytes;
	private boolean truncated = false;

	public MailBodyTask(int requestId, MailMessage message) {
		super();
		this.requestId = requestId;
		this.message = message;
		this.truncated = false;
	}	

	private void failRequest() {
		if (message != null) {
			message.status = 10;
			MailApp.getMailController().updateMessage(message);
			Intent i = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
			i.putExtra("messageID", message.id);
			i.setPackage(AppSettings.packageName);
			MailApp.appContext.sendBroadcast(i);	
		}
	}

	// Runs on the thread that calls execute, so the callback is registered before the caller
	// sends the fetch request whose stream it receives.
	@Override
	protected void onPreExecute() {
		// Without a connection the message is failed at once, and since connection below is also
		// null, no callback is registered.
		if (MailApp.netIo == null) {

			failRequest();
		}

		Connection connection = MailApp.netIo;
		if (connection != null) {
			StreamCallback callback = new StreamCallback() {

				public void cancel() {
					failRequest();
				}

				public int onData(byte[] data, int offset, int len) {
					// The running total includes the current chunk. For example, after 999000
					// bytes a 2000-byte chunk makes it 1001000, so that chunk and every later one
					// is dropped and truncated is set.
					receivedBytes += len;
					if (receivedBytes < 1000000)
						buffer.write(data, offset, len);
					else
						truncated = true;
					return len;
				}

				public void onError(int status) {
					failRequest();
				}

				public void onComplete() {
					try {
						buffer.flush();
						buffer.close();

						String msgData = buffer.toString("UTF-8");

						// The decoded body is appended to whatever body the message already holds.
						message.body = message.body.concat(msgData);
						message.status = 10;
						// Store the truncated length
						if (truncated)
							message.totalSize = message.body.length();

						MailApp.getMailController().saveMessage(message, false);
						// Send a broadcast
						Intent i = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
						i.putExtra("messageID", message.id);
						i.setPackage(AppSettings.packageName);
						MailApp.appContext.sendBroadcast(i);
					} catch (Exception e) {
						failRequest();
						Logger.error("MDT eof", e);
					}
				}

				public void onLocalCancel() {					
				}

			};

			connection.registerCallback(callback, requestId);
		}
	}

	protected Void doInBackground(Void... ignore) {
		return null;
	}


}
