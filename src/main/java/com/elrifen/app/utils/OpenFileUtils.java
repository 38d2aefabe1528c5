/*
 * getInstance keeps one object that holds the application context. openFile checks that the path
 * names an existing regular file, asks getMimeType for a type, and only then asks the FileProvider
 * for a content uri, so a directory, a missing file or an unknown extension returns null before
 * any uri is made.
 */
package com.elrifen.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Builds a VIEW intent for a local file, with the MIME type taken from its extension (the same
 * families as WYUtils.isImages / isVideo / isDoc / ...). The file is shared through the app's
 * FileProvider with a read grant. openFile returns null when the file is missing or its type is
 * not one of those.
 */
public class OpenFileUtils {

    /**
     * Must match the authority of the FileProvider declared in the manifest; getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    private static final String AUTHORITY = "com.elrifen.app.provider";
    private static OpenFileUtils instance;
    private Context context;

    private OpenFileUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static OpenFileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new OpenFileUtils(context);
        }
        return instance;
    }

    public Intent openFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String type = getMimeType(path);
        if (type == null) {
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // The read grant lets the app that handles the intent open this content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private String getMimeType(String path) {
        // Lowercased first so the extension checks also match names such as PHOTO.JPG.
        String name = path.toLowerCase(Locale.getDefault());
        if (WYUtils.isImages(name)) {
            return "image/*";
        } else if (WYUtils.isVideo(name)) {
            // Every file that WYUtils.isVideo accepts is reported as video/mp4, whatever its
            // container.
            return "video/mp4";
        } else if (name.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (WYUtils.isDoc(name)) {
            return "application/msword";
        } else if (WYUtils.isPdf(name)) {
            return "application/pdf";
        } else if (WYUtils.isTxt(name)) {
            return "text/plain";
        } else if (name.endsWith(".rar")) {
            return "application/x-rar-compressed";
        } else if (WYUtils.isZip(name)) {
            return "application/zip";
        } else if (WYUtils.isPsd(name)) {
            return "image/vnd.adobe.photoshop";
        }
        return null;
    }
}
