/*
 * Static file and image helpers: removing attachment folders whose message is gone, opening
 * content URIs as streams, decoding bitmaps with optional scaling, and writing bytes to a file.
 * Each method catches its own exceptions, then logs or prints them. Failure shows up as a null
 * result or as nothing done, so callers must check results rather than expect exceptions.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import at.meldalin.mobilemail.MailApp;
import app.settings.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

	/**
	 * Only subfolders named by an integer count as message attachment folders; one whose id the
	 * mail controller no longer has is emptied and removed, and other entries are left alone.
	 */
	public static void cleanAttachmentDirs(String folderName) {
		int id;

		try {
			File mail = new File(folderName);
			if (mail.exists()) {
				File[] folders = mail.listFiles();
				if (folders == null)
					return;

				for (File entry : folders) {
					if (entry.isDirectory()) {
						id = -1;

						try {
							// A non-numeric name such as tmp fails parsing, keeps -1 and is
							// skipped.
							id = Integer.parseInt(entry.getName());
						} catch (NumberFormatException e) {
							id = -1;
						}

						if (id != -1) {
							// is the message still listed in the mail directory
							if (!MailApp.getMailController().hasMessage(id)) {
								// delete the folder here
								File[] mails = entry.listFiles();

								// File.delete removes only empty directories, so the contained
								// files are deleted before the folder.
								if (mails != null)
									for (File att : mails) {
										att.delete();
									}

								entry.delete();
							}
						}
					} else {
						if (entry.isFile()) {

						}
					}
				}
			}

		} catch (Exception e) {
			Logger.error("checkAttDir", e);
		}

	}

	/**
	 * Returns null when the URI cannot be opened; a missing file is not logged, other errors are.
	 */
	public static InputStream openUriStream(String uri) {
		try {
			Logger.d("GET FILE AS STREAM " + uri);
			return MailApp.appContext.getContentResolver().openInputStream(Uri.parse(uri));
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (Exception e) {
			Logger.error("getFileAsStreamURI " + uri, e);
		}

		return null;
	}

	public static Bitmap decodePicture(String path, byte[] data, int width, int height, boolean thumbMode, boolean rescale, InputStream uri) {

		try {
			Bitmap original = null;
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Outside thumb mode the image is subsampled: a width above 50 decodes at 1/4 of each
			// side, anything else at 1/20. Thumb mode decodes at full size.
			if (!thumbMode) {
				if (width > 50) {
					options.inSampleSize = 4;
				} else {
					options.inSampleSize = 20;
				}
			}

			if (path != null) {
				try {
					original = BitmapFactory.decodeFile(path, options);
				} catch (Exception e) {
					// a failed file decode skips the other sources
					return null;
				}
			}

			// Sources are tried in the order path, bytes, stream, and each successful decode
			// overwrites the previous one, so the last given source wins.
			try {
				if (data != null)
					original = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (uri != null)
					original = BitmapFactory.decodeStream(uri, null, options);
			} catch (Exception e) {
				// do nothing
			}

			if ((rescale) && (original != null)) {
				// A missing side is derived. Width -1 with height 90 gives w = 90/3*4 = 120.
				// Height -1 with width 120 gives h = 120/4 = 30. With both -1 the bitmap is
				// returned unscaled.
				if ((width != -1) || (height != -1)) {
					int w = width;
					if (w == -1)
						w = height / 3 * 4;

					int h = height;
					if (h == -1)
						h = w / 4;

					original = Bitmap.createScaledBitmap(original, w, h, true);
				}
			}

			return original;
		} catch (Exception e) {
			Logger.error("getPicture", e);
		}

		return null;

	}

	/**
	 * Creates the folder on first use and replaces any existing file. The File is returned even
	 * when the write threw, so a non-null result does not prove the data was written.
	 */
	public static File saveFile(byte[] data, Context context, String filename, String folder) {
		File file = null;

		try {
			File dir = new File(folder);

			if (!dir.exists()) {
				dir.mkdirs();
				try {
					// An empty .nomedia file makes Android media scanning skip this folder.
					new File(dir, ".nomedia").createNewFile();
				} catch (Exception e) {
					return null;
				}
			}

			file = new File(dir, filename);

			if (file.exists()) {
				file.delete();
			}

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				FileOutputStream fos = new FileOutputStream(file);

				fos.write(data);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return file;
		} catch (Exception e) {
			Logger.error("saveFile " + folder + " " + filename, e);
		}

		return file;
	}

}
