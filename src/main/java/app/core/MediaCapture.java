/*
 * Starts the camera for a photo or a video, or a system file chooser, as an activity request under
 * the caller's request code. Before launching, each entry point checks read and then write
 * external storage permission. If one is missing, it requests only that one and returns without
 * launching, so a later call is needed once it is granted. The capture paths build an output Uri
 * in createOutputUri, which also stores it in the static pendingUri; getPendingUri reads it back,
 * and each new capture overwrites it.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import at.meldalin.mobilemail.MailApp;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import app.settings.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaCapture {

    private static Uri pendingUri;

    /**
     * Permissions are checked only from Android 6 on, where runtime permissions exist; below that
     * the intent starts at once.
     */
    public static void takePhoto(Activity ctx, int callbackId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        callbackId);
                return;
            }
            if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        callbackId);
                return;
            }
        }
        // The output Uri is created while the intent is built, so pendingUri changes before the
        // camera starts.
        ctx.startActivityForResult(buildImageCaptureIntent(ctx), callbackId);
    }

    /**
     * Unlike the other entry points, this checks permissions on every version.
     */
    public static void recordVideo(Activity ctx, int callbackId) {
        // The same two checks as takePhoto, read before write, and the video intent starts only
        // once both are granted.
        if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(ctx,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    callbackId);
            return;
        }
        if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(ctx,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    callbackId);
            return;
        }
        ctx.startActivityForResult(buildVideoCaptureIntent(ctx), callbackId);
    }

    public static void pickFile(Activity ctx, int requestCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
            if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        // Accepts any MIME type, limited by CATEGORY_OPENABLE to content that can be opened as a
        // stream, in a chooser with an empty title. No output Uri is made, so pendingUri is left
        // as it was.
        Intent chooseFileIntent = null;
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        chooseFileIntent = Intent.createChooser(pickIntent, "");
        ctx.startActivityForResult(chooseFileIntent, requestCode);
    }

    private static Intent buildImageCaptureIntent(Context ctx) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri(ctx, 1));
        // EXTRA_OUTPUT tells the camera app where to write, and this flag grants it read access to
        // that Uri.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return takePictureIntent;
    }

    // type 1 creates an image target, type 2 a video target
    private static Uri createOutputUri(Context ctx, int type) {
        File tmpFile = null;
        Uri outputUri = null;
        // Every file name uses this second-resolution stamp; before Android 10 createTempFile also
        // puts a generated number between prefix and suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // from Android 10 on the capture is written through the MediaStore
            ContentResolver contentResolver = ctx.getContentResolver();
            // The row is inserted in the Pictures or Movies collection before capture. insert can
            // return null, which then becomes both the result and pendingUri. Any type other than
            // 1 or 2 also gives null here.
            if (type == 1) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, timeStamp + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                outputUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else if (type == 2){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, timeStamp + ".mp4");
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                outputUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            // pendingUri gets the same content Uri that goes into the intent.
            pendingUri = outputUri;
            return outputUri;
        }

        // Below Android 10, videos also go into a MobileMail folder under the public Pictures
        // directory. If that folder cannot be created, null is returned and pendingUri keeps its
        // previous value.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobileMail");
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.d("failed to create directory");
            return null;
        }
        try {
            if (type == 1) {
                tmpFile = File.createTempFile("IMG_" + timeStamp, ".jpg", dir);
            } else if (type == 2) {
                tmpFile = File.createTempFile("VID_" + timeStamp, ".mp4", dir);
            } else {
                return null;
            }
            // pendingUri holds the plain file Uri even when the intent gets a FileProvider content
            // Uri, so the two differ from Android 7 to 9.
            pendingUri = Uri.fromFile(new File(tmpFile.getAbsolutePath()));
        } catch (Exception ex) {
            Logger.error("", ex);
            return null;
        }

        // From Android 7 on, file Uris cannot be passed to other apps, so the Uri goes through the
        // FileProvider. If createTempFile threw, the method has already returned null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a provider declared in the app manifest, or getUriForFile
            // throws.
            return FileProvider.getUriForFile(ctx, "at.meldalin.mobilemail.provider", tmpFile);
        }

        return Uri.fromFile(tmpFile);
    }

    private static Intent buildVideoCaptureIntent(Context ctx) {
        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri(ctx, 2));
        recordVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return recordVideoIntent;
    }

    /**
     * Returns the Uri from the latest capture request, or null before any. It is not cleared after
     * it is read.
     */
    public static Uri getPendingUri(){
        return pendingUri;
    }

}
