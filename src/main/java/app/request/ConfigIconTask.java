/*
 * Requests provider logos as a pending request of type 104. writeRequest sends the provider id,
 * version and wanted icon size after the base request data. readResponse keeps two byte arrays
 * only for response code 100, and onFinished stores them when both exist, then always broadcasts
 * that logos were loaded.
 */
package app.request;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

import app.core.ProviderInfo;
import app.io.DataStream;
import app.network.PendingRequest;
import app.settings.Logger;

public class ConfigIconTask extends PendingRequest {
	private int width;
	private ProviderInfo provider;
	private int height;
	private byte[] logoData;
	private byte[] logoSignature;

	public ConfigIconTask(ProviderInfo info, int width, int height) {
		super();
		type = 104;
		this.provider = info;
		this.width = width;
		this.height = height;
	}

	@Override
	public void onFinished() {
		// Both arrays stay null unless code 100 was read, so other responses store nothing but
		// still send the action.
		if (null != logoData && null != logoSignature) {
			MailApp.getMailController().storeProviderLogos(this.logoData, this.logoSignature);
		}
		MailApp.instance.sendAction("at.meldalin.mobilemail.APP_TPLOGOSLOADED");
	}

	@Override
	public void readResponse(DataStream in) throws IOException {
		// The base response is read first; only code 100 reads further, logo data then signature,
		// in that order.
		super.readResponse(in);
		switch (responseCode) {
		case 100:
			Logger.d("tp Logo OK");
			this.logoData = in.readBytes();
			this.logoSignature = in.readBytes();
			break;
		}
	}

	@Override
	public void writeRequest(DataStream out) throws IOException {
		// Base request fields go out before this task's four ints.
		super.writeRequest(out);
		// Fields are written as provider id, provider version, icon width, icon height. The
		// receiving side reads them in this order.
		out.writeInt(this.provider.providerId);
		out.writeInt(this.provider.providerVersion);
		out.writeInt(this.width);
		out.writeInt(this.height);
	}
}
