/*
 * Scans one file path with the media scanner and notifies a listener when that path's scan
 * finishes. setConnection must be called before the connection reports being connected, since both
 * callbacks use the stored connection.
 */
package app.asynctask;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection connection = null;
	private String path = "";
	private ScanListener listener = null;
	
	public MediaScanClient(String file, ScanListener listener) {
		this.listener = listener;
		this.path = file;
	}
	
	public void onScanCompleted(String file, Uri uri) {
		// Ignores completions for other paths. On a match it disconnects before notifying the
		// listener.
		if (file.equals(path)) {
			connection.disconnect();
			listener.onScanComplete();
		}
	}

	public void setConnection(MediaScannerConnection connection) {
		this.connection = connection;
	}

	public static interface ScanListener {

		public void onScanComplete();

	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

}
