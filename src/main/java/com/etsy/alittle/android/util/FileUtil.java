package com.etsy.alittle.android.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * File name and type helpers, and the system file picker.
 */
public class FileUtil {

    /**
     * The chosen file comes back to the activity's onActivityResult with this code.
     */
    private static final int REQUEST_CHOOSE_FILE = 1003;

    /**
     * The part after the last '/', so "/sdcard/a/photo.jpg" gives "photo.jpg".
     */
    public static String getFilename(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Found from the extension; an unknown or missing extension gives "application/octet-stream".
     */
    public static String getMimeType(String path) {
        String filename = getFilename(path);
        int dot = filename.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static boolean isPicture(String path) {
        return getMimeType(path).startsWith("image/");
    }

    /**
     * Opens the system picker for openable files of the given MIME type.
     */
    public static void chooseFile(Activity activity, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_FILE);
    }
}
