/*
 * Dialog for starting a new conversation with a user: the recipient is either the User passed to
 * show or the username typed into the dialog. The show methods record the recipient and a preset
 * subject, and onViewCreated reads them to hide the username field and lock or unlock the subject.
 * On send, the trimmed username, subject and content are checked and passed to MessagingService,
 * and each outcome is reported on the loading dialog inherited from the parent class.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Add User Conversation Dialog Box Fragment
 * <p/>
 * Presents a username, subject and message content field; the username field is hidden when a user is given,
 * and the subject is locked when it is pre-filled
 **/

public class AddUserConversationDialogFragment extends AbstractAddConversationDialogFragment {

    private static final String TAG = AddUserConversationDialogFragment.class.getSimpleName();

    @InjectView(R.id.add_conversation_username) protected EditText mUsername;
    @InjectView(R.id.add_conversation_username_layout) private View userNameLayout;

    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsErrorString;

    @InjectResource(R.string.error_no_connection)
    private String mNetworkErrorString;

    @InjectResource(R.string.conversation_retry_send_message_dialog_title) private String mErrorString;
    @InjectResource(R.string.shop_add_conversation_dialog_success) private String mSuccessString;

    /**
     * Preset recipient; null means the username must be typed into mUsername.
     */
    private User mUser;
    /**
     * Subject to pre-fill; both show methods set it to an empty string.
     */
    private String mSubjectString;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // GONE rather than INVISIBLE, so the hidden username row takes no space in the layout.
        userNameLayout.setVisibility(mUser != null ? View.GONE : View.VISIBLE);

        mSubject.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);

        // A non-blank preset subject makes the field read-only by removing click and focus;
        // otherwise all three are turned back on, since the view state may persist between uses.
        if (!StringUtil.isNullOrBlank(mSubjectString)) {
            mSubject.setText(mSubjectString);
            mSubject.setClickable(false);
            mSubject.setFocusable(false);
            mSubject.setFocusableInTouchMode(false);
            mSubject.clearFocus();
        } else {
            mSubject.setClickable(true);
            mSubject.setFocusable(true);
            mSubject.setFocusableInTouchMode(true);
        }
    }

    @Override
    protected void sendMessage() {
        // The parent's sendMessage runs first, before mLoadingDialog is given a status here.
        super.sendMessage();
        // A preset user's account username takes precedence over anything typed in the hidden
        // field.
        String username;
        if (mUser != null)
            username = mUser.getAccountUsername();
        else
            username = mUsername.getText().toString().trim();
        String content = mContent.getText().toString().trim();
        String subject = mSubject.getText().toString().trim();

        // Whitespace-only input counts as missing because each value was trimmed; any one blank
        // field stops the request and shows the missing-parameters message.
        if (StringUtil.isNullOrBlank(content) || StringUtil.isNullOrBlank(subject) || StringUtil.isNullOrBlank(username))
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        else {
            // The callback returns this fragment as its source fragment, and each of the three
            // outcomes sets a status on mLoadingDialog.
            MessagingService.addConversationFromSeller(username, subject, content, new DAOCallback<Conversation>() {

                @Override
                public Fragment getSourceFragment() {
                    return AddUserConversationDialogFragment.this;
                }

                @Override
                public void onResponse(Conversation response) {
                    mLoadingDialog.setStatus(3, mSuccessString);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // The ApiException itself is passed, so the dialog shows the server's error
                    // rather than a fixed string.
                    mLoadingDialog.setStatus(0, error);

                }

                @Override
                public void onRequestError(VolleyError error) {
                    // Any Volley transport failure is shown as the no-connection message.
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }
            });
        }
    }

    @Override
    protected void reset() {
        // Clears the subject and username fields after the parent's reset.
        super.reset();
        mSubject.setText("");
        mUsername.setText("");
    }

    /**
     * Shows the dialog without a preset recipient, so the username field is visible.
     */
    public void show(FragmentManager manager) {
        super.show(manager, TAG);
        // Set after super.show, which relies on the view being created later, when onViewCreated
        // reads these fields.
        mUser = null;
        mSubjectString = "";
    }

    public void show(User user, FragmentManager manager) {
        super.show(manager, TAG);
        // With a user given, the username field is hidden in onViewCreated.
        mUser = user;
        mSubjectString = "";
    }

}
