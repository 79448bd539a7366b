/*
 * Runs three image flows for one activity (camera, gallery and editor) and turns each result into
 * a local file path. A flow first checks the storage permission; if it is missing, it requests it
 * with the flow's own code, and onRequestPermissionsResult starts the flow again. The camera and
 * editor flows note their target file in a field before starting. onActivityResult reads that
 * field, or copies a returned content uri into a new file, before storing mPath and calling the
 * listener. The same instance must therefore receive both callbacks for the request it started.
 */
package com.etsy.alittle.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.listener.OnBitmapFinishListener;
import com.etsy.alittle.android.listener.OnImageLoadedListener;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittlemarket.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a picture with the camera, picks one from the gallery or opens one in an image editor,
 * and keeps the local file path of the last image received. Results come back through the host's
 * onActivityResult and onRequestPermissionsResult, which forward them here.
 */
public class PhotoUtil {

    private static final String TAG = PhotoUtil.class.getSimpleName();

    // These codes are among those AbstractBaseActivity forwards to its fragments.
    private static final int REQUEST_TAKE_PICTURE = 1000;
    /**
     * The take and pick codes serve both as permission request codes and as activity request
     * codes, so both callbacks can tell the flows apart.
     */
    private static final int REQUEST_PICK_PICTURE = 1001;
    private static final int REQUEST_EDIT_PICTURE = 1002;

    /**
     * Pictures over this many bytes are refused; the same bound starts the "very large" upload
     * band in MultiPartApiRequest.
     */
    private static final long MAX_IMAGE_SIZE = 5000000;

    /**
     * Used for permissions, for starting the camera and gallery, for image files and for the
     * dialog; the edit flows start from the activity they are given instead.
     */
    private final Activity mActivity;

    /**
     * Empty, not null, until an image arrives; setPath replaces it directly.
     */
    private String mPath = "";

    /**
     * File the camera or the editor writes to; it becomes the path only once they return OK.
     */
    private String mCameraPath;
    private String mEditPath;

    public PhotoUtil(Activity activity) {
        mActivity = activity;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Asks for the storage permission first; once it is granted the camera is opened from
     * onRequestPermissionsResult.
     */
    public void dispatchTakePictureIntent() {
        if (!CompatUtil.checkStoragePermission(mActivity)) {
            CompatUtil.requestStoragePermission(mActivity, REQUEST_TAKE_PICTURE);
            return;
        }
        try {
            File file = createImageFile();
            // Noted before launching, since the camera's result carries no path; the camera writes
            // the picture to the file given as EXTRA_OUTPUT.
            mCameraPath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            mActivity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
        } catch (IOException e) {
            // If no file can be made, nothing is launched and only a log line is left.
            Logger.e(TAG, e);
        }
    }

    public void dispatchMediaStoreIntent() {
        if (!CompatUtil.checkStoragePermission(mActivity)) {
            CompatUtil.requestStoragePermission(mActivity, REQUEST_PICK_PICTURE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, REQUEST_PICK_PICTURE);
    }

    /**
     * Resumes the camera or gallery request once every asked permission is granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            // An empty result, as after an interrupted request, starts nothing, and a single
            // denial below ends it too.
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Other codes are ignored, so a host may forward every permission result here.
        if (requestCode == REQUEST_TAKE_PICTURE) {
            dispatchTakePictureIntent();
        } else if (requestCode == REQUEST_PICK_PICTURE) {
            dispatchMediaStoreIntent();
        }
    }

    /**
     * On success the image is kept as a local file, whose path is stored and handed to the
     * listener. A picked image is copied, so the path is always a readable file.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, OnImageLoadedListener listener) {
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled or failed result leaves mPath as it was and the listener uncalled.
            return;
        }
        if (requestCode == REQUEST_TAKE_PICTURE && mCameraPath != null) {
            mPath = mCameraPath;
        } else if (requestCode == REQUEST_EDIT_PICTURE && mEditPath != null
                && (data == null || data.getData() == null)) {
            // The editor saved over the file it was given.
            mPath = mEditPath;
        } else if ((requestCode == REQUEST_PICK_PICTURE || requestCode == REQUEST_EDIT_PICTURE)
                && data != null && data.getData() != null) {
            // Reached by a gallery pick, or by an edit whose result names a new uri; either way
            // the content is copied into a fresh local file.
            try {
                mPath = copyToFile(data.getData());
            } catch (IOException e) {
                Logger.e(TAG, e);
                // On a failed copy the assignment never runs, so mPath is unchanged and the
                // listener is not called.
                return;
            }
        } else {
            // Any other code, or a pick without data, ends without calling the listener.
            return;
        }
        listener.imageLoaded(mPath);
    }

    /**
     * Saves the bitmap as a JPEG file and returns its file Uri, or null when it can't be written.
     */
    public Uri getUriFromBitmap(Bitmap bitmap) {
        try {
            File file = createImageFile();
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    /**
     * Opens the picture in an image editor: a local file as it is, a remote one ("http...") once
     * downloaded to a file.
     */
    public void performEdit(final Activity activity, String source) {
        // The "http" prefix also matches https urls; the editor opens from onFinish once
        // ImageService hands over the bitmap.
        if (source.startsWith("http")) {
            try {
                ImageService.get(source, new OnBitmapFinishListener() {
                    @Override
                    public void onFinish(Bitmap bitmap) {
                        // A bitmap that can't be saved gives a null uri, which edit ignores.
                        edit(activity, getUriFromBitmap(bitmap));
                    }
                });
            } catch (IOException e) {
                Logger.e(TAG, e);
            }
        } else {
            edit(activity, Uri.fromFile(new File(source)));
        }
    }

    /**
     * Opens the bitmap the view shows in an image editor; a view without one is ignored.
     */
    public void editDrawableFromImageView(ImageView imageView, Activity activity) {
        Drawable drawable = imageView.getDrawable();
        // Other drawables, such as a ColorDrawable, hold no bitmap and are skipped.
        if (drawable instanceof BitmapDrawable) {
            edit(activity, getUriFromBitmap(((BitmapDrawable) drawable).getBitmap()));
        }
    }

    /**
     * True when the file is at most MAX_IMAGE_SIZE bytes.
     */
    public boolean checkImageSize(String path) {
        return new File(path).length() <= MAX_IMAGE_SIZE;
    }

    public void showPictureErrorDialog() {
        new MaterialDialog.Builder(mActivity)
                .content(R.string.api_error_IMAGE_UPLOAD_FAILED)
                .positiveText(R.string.all_ok)
                .show();
    }

    private void edit(Activity activity, Uri uri) {
        if (uri == null) {
            return;
        }
        // Kept so that a result without data can be taken as the editor having overwritten this
        // file.
        mEditPath = uri.getPath();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, "image/*");
        // The grants let the editor read the picture and write back to the same uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_EDIT_PICTURE);
    }

    /**
     * createTempFile puts random digits between the prefix and ".jpg", so calls within the same
     * millisecond still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Without external storage the directory is null and the system temp directory is used.
        return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg",
                mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private String copyToFile(Uri uri) throws IOException {
        File file = createImageFile();
        // Copying means mPath always names a local file, whatever the source, which checkImageSize
        // needs.
        return FileUtil.copy(mActivity, uri, file);
    }
}
