/*
 * Static helpers that work on paths as plain strings. The name is the text after the last slash,
 * and the MIME type comes from that name's extension. Picking a file and copying a content uri
 * into a local file go through the platform's intents and content resolver.
 */
package com.etsy.alittle.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File name and type helpers, and the system file picker.
 */
public class FileUtil {

    /**
     * The chosen file comes back to the activity's onActivityResult with this code.
     */
    public static final int REQUEST_CHOOSE_FILE = 1003;

    /**
     * The part after the last '/', so "/sdcard/a/photo.jpg" gives "photo.jpg".
     */
    public static String getFilename(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is returned; a trailing slash
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Found from the extension; an unknown or missing extension gives "application/octet-stream".
     */
    public static String getMimeType(String path) {
        String filename = getFilename(path);
        int dot = filename.lastIndexOf('.');
        // Locale.US keeps lower-casing the same in every locale, so "photo.JPG" maps through "jpg"
        // to image/jpeg. For "a.tar.gz" only "gz" is looked up.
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
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, the way
        // copy reads it.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_FILE);
    }

    /**
     * Copies the content behind the uri into the file and returns the file's path.
     */
    public static String copy(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and only the bytes read each time are
            // written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }
}
