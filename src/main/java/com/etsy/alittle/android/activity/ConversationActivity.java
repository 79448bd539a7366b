package com.etsy.alittle.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.messaging.ConversationFragment;
import com.etsy.alittle.android.util.FileUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.io.File;
import java.io.IOException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import uk.co.senab.photoview.PhotoView;

/**
 * A conversation, with a full screen photo view over it for the pictures of its messages.
 */
@ContentView(R.layout.activity_conversation)
@DeepLink({"alm:///conversations/{conversation_id}", "alm://conversation/{conversation_id}"})
public class ConversationActivity extends TrackingAbstractBaseActivity {
    private static final String TAG = ConversationActivity.class.getSimpleName();
    @InjectView(R.id.photo_view_frame)
    private FrameLayout mPhotoViewFrame;
    @InjectView(R.id.photo_view)
    private PhotoView mPhotoView;
    private ConversationFragment mFragment;
    private int mConversationId;
    private String mTitle;
    private String mSubject;

    public FrameLayout getPhotoViewFrame() {
        return mPhotoViewFrame;
    }

    public PhotoView getPhotoView() {
        return mPhotoView;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(mFragment = ConversationFragment.newInstance(mConversationId, mTitle, mSubject));
    }

    protected String getScreenName() {
        return "conversation";
    }

    public void handleDeeplink() {
        try {
            mConversationId = Integer.valueOf(getIntent().getStringExtra("conversation_id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
        mTitle = getIntent().getStringExtra("title");
        mSubject = getIntent().getStringExtra("subject");
    }

    // Back closes the photo first, and asks before leaving while messages are still being sent.
    public void onBackPressed() {
        if (mFragment.photoViewIsVisible()) {
            mFragment.hidePhotoView();
        } else if (mFragment.hasMessagesNotSent()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.all_delete_general_dialog_title)
                    .content(R.string.conversation_sending)
                    .positiveText(R.string.all_no)
                    .negativeText(R.string.all_yes)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            ConversationActivity.super.onBackPressed();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    // The chosen file is copied to a local file under its own name, which the attachment needs.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FileUtil.REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                mFragment.setAttachment(copyToFile(data.getData()));
            } catch (IOException e) {
                Logger.e(TAG, e);
            }
        }
    }

    private String copyToFile(Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(getCacheDir(), FileUtil.getFilename(name));
        return FileUtil.copy(this, uri, file);
    }
}
