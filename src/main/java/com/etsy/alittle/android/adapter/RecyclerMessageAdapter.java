/*
 * Binds a conversation's messages into a RecyclerView. Each message gets a left or right bubble
 * layout depending on whether the current user wrote it, and every other row type is handed to the
 * base entity adapter. Items are held newest first, so for the row at position p the earlier
 * message is at p+1 and the later one at p-1. Binding compares both neighbours by author and by
 * their timeAgoInWords string to hide repeated dates and avatars, set margins and choose which
 * bubble corners are rounded. A failed outgoing message opens a dialog to delete it or resend it
 * through MessagingService. On a successful resend the row is found again by id, moved to the top,
 * and the list is rebound after a delay taken from the animation times passed to the constructor.
 */
package com.etsy.alittle.android.adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Message;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.messaging.ConversationFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.FileUtil;
import com.etsy.alittle.android.util.TextViewUtil;
import com.etsy.alittlemarket.android.R;

import java.io.File;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerMessageAdapter extends RecyclerEntityAdapter<Message> {

    @SuppressWarnings("unused")
    private static final String TAG = RecyclerMessageAdapter.class.getSimpleName();

    /**
     * Custom view types for message rows. Both are above 2, which is the threshold
     * onCreateViewHolder checks. RIGHT is used for messages by the current user and LEFT for
     * everyone else.
     */
    private static final int ITEM_TYPE_LEFT = 3;
    private static final int ITEM_TYPE_RIGHT = 4;

    @InjectResource(R.string.conversation_received_at)
    private String mMessageReceivedAtString;

    @InjectResource(R.string.conversation_sending)
    private String mMessageSendingString;

    @InjectResource(R.string.conversation_sending_failed)
    private String mMessageSentFailString;

    @InjectResource(R.string.conversation_sent_at)
    private String mMessageSentAtString;

    /**
     * Starts at -1. No method shown here reads or writes it.
     */
    private int mSelectedPosition = -1;

    private ConversationFragment mConversationFragment;

    /**
     * Only indices 2 and 3 are read. They are the postDelayed delays, in milliseconds, used after
     * a resend succeeds: index 2 when the row has to move to the top and index 3 when it is
     * already there.
     */
    private long[] mAnimationTime;

    /**
     * Field initializers run after the superclass constructor returns, so mActivity is read at
     * that point. The first radius rounds the outer corners of a message group. The default radius
     * is used for corners that join bubbles of the same group.
     */
    private float mBubbleCornerRadius = mActivity.getResources().getDimension(R.dimen.messages_bubble_corner_radius);
    private float mBubbleDefaultCornerRadius = mActivity.getResources().getDimension(R.dimen.messages_bubble_corner_default_radius);

    /**
     * Keeps the fragment separately from the base class's copy so that showPhotoView can be called
     * on it. The animation times array is stored as given.
     */
    public RecyclerMessageAdapter(ConversationFragment conversationFragment, long[] animationTime) {
        super(conversationFragment.getActivity(), conversationFragment);

        mConversationFragment = conversationFragment;
        mAnimationTime = animationTime;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Only the two message types are inflated here. A type above 2 that is neither 3 nor 4
        // leaves view null and falls through to the base class, like every type of 2 or less.
        if (viewType > 2) {
            View view = null;
            switch (viewType) {
                case ITEM_TYPE_LEFT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, parent, false);
                    break;
                case ITEM_TYPE_RIGHT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, parent, false);
                    break;
            }

            if (view != null) {
                // Each holder mutates its two background drawables so that corner radii set on one
                // row do not leak to other rows sharing the same drawable resource. The layout
                // params are cached so bind can change the bottom margin in place.
                holder = new HolderMessage(view);
                ((HolderMessage) holder).rlMessageParams = ((RelativeLayout.LayoutParams) ((HolderMessage) holder).rlMessage.getLayoutParams());
                ((HolderMessage) holder).gdMessageContentFrameBackgroundTop =
                        (GradientDrawable) ((HolderMessage) holder).flMessageContentFrameTop.getBackground().mutate();
                ((HolderMessage) holder).gdMessageContentFrameBackgroundBottom =
                        (GradientDrawable) ((HolderMessage) holder).flMessageContentFrameBottom.getBackground().mutate();

                return holder;
            }
        }

        holder = super.onCreateViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // A nonzero type from the base class marks a header, footer or marker and is returned
        // unchanged. Only type 0 is resolved into a message type.
        int type = super.getItemViewType(position);

        if (type == 0) {
            Message message = items.get(position);
            if (message.getId().intValue() < 0) {
                // negative ids carry their own view type
                type = -message.getId().intValue();
            } else {
                type = (AccountService.isCurrentUser(message.getAuthor().getMember().getId()) ? ITEM_TYPE_RIGHT : ITEM_TYPE_LEFT);
            }
        }

        return type;
    }

    @Override
    public void addMarker() {
        // Markers and headers are backed by a blank Message so they fit the Message-typed item
        // list.
        addMarker(new Message());
    }

    @Override
    public void addHeaderView(View headerView) {
        addHeaderView(new Message(), headerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first. The message-specific binding below runs only for
        // HolderMessage rows while a user is logged in.
        super.onBindViewHolder(holder, position);

        if (holder instanceof Footer || holder instanceof Header || !AccountService.userIsLogged()
                || !(holder instanceof HolderMessage)) {
            return;
        }

        onBindViewHolder((HolderMessage) holder, position);
    }

    private void onBindViewHolder(final HolderMessage holder, final int position) {
        final Message previousMessage;
        // The entry at the last index is never used as a previous message. The message at size-2
        // is treated as the oldest one, so it always starts a date and corner group.
        if (position == items.size() - 2) {
            // the first message
            previousMessage = null;
        } else {
            previousMessage = items.get(position + 1);
        }

        final Message nextMessage;
        if (position == 0) {
            // the last message
            nextMessage = null;
        } else {
            nextMessage = items.get(position - 1);
        }

        final Message message = items.get(position);

        // Decides the text used for the time, whether the loading and warning frames apply, and
        // which side of the bubble keeps round corners.
        boolean isCurrentUser = AccountService.isCurrentUser(message.getAuthor().getMember().getId());

        holder.tvMessageContent.setText(message.getContent());
        TextViewUtil.linkify(holder.tvMessageContent);

        holder.rivAvatar.load(message.getAuthor().getMember().getAvatarUrl());
        holder.tvMessageDate.setText(message.getCreationTime().getDate(), FormattedDateTextView.Format.SAME_DAY_TIME);

        // A sending message shows the failure string once failedSent is set, and the sending
        // string otherwise. A settled message shows its time prefixed with sent-at or received-at
        // wording.
        if (message.isSending()) {
            holder.tvMessageTime.setText(message.isFailedSent() ? mMessageSentFailString : mMessageSendingString);
        } else {
            holder.tvMessageTime.setText(message.getCreationTime().getDate(),
                    FormattedDateTextView.Format.TIME, isCurrentUser ? mMessageSentAtString : mMessageReceivedAtString);
        }

        if (isCurrentUser) {
            // Both frames are reset first because the holder may be recycled from a row in another
            // state.
            holder.flLoadingFrame.setVisibility(View.GONE);
            holder.flWarningFrame.setVisibility(View.GONE);

            if (message.isSending()) {
                holder.flMessageContentLayout.setAlpha(0.5f);
                holder.flAvatarFrame.setAlpha(0.5f);
                holder.attachmentFrame.setAlpha(0.5f);
                if (!message.isFailedSent()) {
                    holder.flLoadingFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.flWarningFrame.setVisibility(View.VISIBLE);
                }
            } else {
                holder.flMessageContentLayout.setAlpha(1f);
                holder.flAvatarFrame.setAlpha(1f);
                holder.attachmentFrame.setAlpha(1f);
            }

            // Only failed messages get a click listener. Passing null clears any listener left on
            // a recycled holder.
            CompatUtil.setOnClickListener(holder.rlMessage, message.isFailedSent() ? new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .title(R.string.conversation_retry_send_message_dialog_title)
                            .content(R.string.conversation_retry_send_message_dialog_content)
                            .neutralText(android.R.string.cancel)
                            .positiveText(R.string.all_resend)
                            .negativeText(R.string.all_delete)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // After the row is removed, every row is rebound a quarter
                                    // second later. This lets neighbours recompute their dates,
                                    // avatars and corners now that the deleted message no longer
                                    // sits between them.
                                    removeItem(position);
                                    dialog.dismiss();
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    }, 250);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The position is the one captured when this row was bound.
                                    sendMessage(dialog, message, position);
                                }
                            })
                            .build();

                    dialog.show();
                }
            } : null);
        }

        // Time is shown only for settled messages. A failed message keeps its time frame hidden
        // even though its text was set above.
        holder.flMessageTimeFrame.setVisibility(!message.isSending() && !message.isFailedSent() ? View.VISIBLE : View.GONE);

        boolean prevIsSameDate = false;
        if (previousMessage != null) {
            String previousMessageTime = FormattedDateTextView.timeAgoInWords(previousMessage.getCreationTime().getDate());
            String messageTime = FormattedDateTextView.timeAgoInWords(message.getCreationTime().getDate());
            // Two messages count as the same date only when their timeAgoInWords strings are
            // equal. When they are equal, the later row hides its date header.
            prevIsSameDate = previousMessageTime.equals(messageTime);
        }
        holder.tvMessageDate.setVisibility(prevIsSameDate ? View.GONE : View.VISIBLE);

        // The later neighbour groups with this message when it has the same author or a negative
        // id. A sending message always takes the else branch and keeps its avatar.
        if (!message.isSending() && nextMessage != null
                && (nextMessage.getId().intValue() < 0 || nextMessage.getAuthor().getMember().getId() == message.getAuthor().getMember().getId())) {
            boolean sameDate = false;
            // A negative-id neighbour never compares dates, so sameDate stays false. The avatar
            // then stays visible with no bottom margin.
            if (nextMessage.getId().intValue() >= 0) {
                String nextMessageTime = FormattedDateTextView.timeAgoInWords(nextMessage.getCreationTime().getDate());
                String messageTime = FormattedDateTextView.timeAgoInWords(message.getCreationTime().getDate());
                sameDate = nextMessageTime.equals(messageTime);
            }

            // For example, two messages by one author whose timeAgoInWords strings are equal: the
            // older row hides its avatar and gets a space_xsmall bottom margin, so the bubbles
            // stack tightly.
            if (sameDate) {
                holder.rivAvatar.setVisibility(View.INVISIBLE);
                holder.rlMessageParams.setMargins(holder.rlMessageParams.leftMargin, holder.rlMessageParams.topMargin,
                        holder.rlMessageParams.rightMargin, mActivity.getResources().getDimensionPixelSize(R.dimen.space_xsmall));
            } else {
                holder.rivAvatar.setVisibility(View.VISIBLE);
                holder.rlMessageParams.setMargins(holder.rlMessageParams.leftMargin, holder.rlMessageParams.topMargin,
                        holder.rlMessageParams.rightMargin, 0);
            }
        } else {
            holder.rivAvatar.setVisibility(View.VISIBLE);
            // The newest row has no bottom margin. A row followed by another author's message, or
            // by a message that is still sending, is separated by space_normal.
            if (nextMessage == null) {
                holder.rlMessageParams.setMargins(holder.rlMessageParams.leftMargin, holder.rlMessageParams.topMargin,
                        holder.rlMessageParams.rightMargin, 0);
            } else {
                holder.rlMessageParams.setMargins(holder.rlMessageParams.leftMargin, holder.rlMessageParams.topMargin,
                        holder.rlMessageParams.rightMargin, mActivity.getResources().getDimensionPixelSize(R.dimen.space_normal));
            }
        }

        setCornerRadii(holder, message, previousMessage, nextMessage, isCurrentUser);
        setAttachmentPicture(holder, message);
    }

    private void setAttachmentPicture(final HolderMessage holder, final Message message) {
        // Only the first attached file is shown, even when getFileCount is larger.
        if (message.getFileCount() > 0) {
            holder.attachmentFrame.setVisibility(View.VISIBLE);

            final Message.File file = message.getFiles().get(0);

            if (FileUtil.isPicture(file.getPath())) {
                holder.vAttachmentNoPictureFrame.setVisibility(View.GONE);
                holder.ivPicture.setVisibility(View.VISIBLE);
                // Web paths starting with http are loaded as URLs. Any other path is treated as a
                // local file, as for an attachment that has not been uploaded yet.
                boolean isServerFile = file.getWebPath().startsWith("http");
                if (isServerFile) {
                    ImageService.load(file.getWebPath(), holder.ivPicture);
                } else {
                    ImageService.load(new File(file.getWebPath()), holder.ivPicture);
                }

                CompatUtil.setOnClickListener(holder.ivPicture, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Tapping a picture is ignored while its message is still sending.
                        if (!message.isSending()) {
                            mConversationFragment.showPhotoView(file.getWebPath());
                        }
                    }
                });
            } else {
                holder.vAttachmentNoPictureFrame.setVisibility(View.VISIBLE);
                holder.ivPicture.setVisibility(View.GONE);

                holder.tvAttachmentNoPictureName.setText(file.getPath());

                // While sending, a non-picture attachment uses the primary text colour and has no
                // listener. Once sent, it turns blue and navigates to its web path.
                if (message.isSending()) {
                    holder.tvAttachmentNoPictureName.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.textColorPrimary));
                    holder.vAttachmentNoPictureFrame.setOnClickListener(null);
                } else {
                    holder.tvAttachmentNoPictureName.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.alittle_blue));
                    CompatUtil.setOnClickListener(holder.vAttachmentNoPictureFrame, new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            Navigator.navigate(mFragment.getContext(), file.getWebPath());
                        }
                    });
                }
            }
        } else {
            // Clearing the bitmap and listener stops a recycled holder from showing or opening
            // another message's picture.
            holder.attachmentFrame.setVisibility(View.GONE);
            holder.ivPicture.setImageBitmap(null);
            holder.ivPicture.setOnClickListener(null);
        }
    }

    private void sendMessage(@NonNull MaterialDialog dialog, final Message message, final int position) {
        // Marks the message as sending again, which shows the loading frame. The retry counter is
        // incremented and then sent with the analytics event.
        message.setSending(true);
        message.setFailedSent(false);
        message.setRetryCount(message.getRetryCount() + 1);

        // The position comes from the dialog. The callbacks below look the row up by id instead,
        // because the list may have changed by then.
        notifyItemChanged(position);

        AnalyticsService.sendEvent(AnalyticsService.Category.USER, "retry_send_conversation_message",
                AnalyticsService.Gesture.NONE, null, message.getRetryCount());

        MessagingService.addMessage(message.getConversationId(), message, new DAOCallback<Message>() {
            @Override
            public Fragment getSourceFragment() {
                return mFragment;
            }

            @Override
            public void onResponse(Message serverMessage) {
                // The list is changed without notifications, and then a single move or change
                // notification animates the row to the top. The row is looked up by id, as
                // messages sent in the meantime shift it; a row that is gone is left alone.
                final int currentPosition = getItemPositionById(message.getId());
                if (currentPosition < 0) {
                    return;
                }
                removeItem(currentPosition, false);
                addItem(0, serverMessage, false);

                long delay;
                // For example, if newer messages were sent meanwhile and the row now sits at 3, it
                // animates from 3 to 0 with delay mAnimationTime[2]. At 0 it is only changed, with
                // delay mAnimationTime[3].
                if (currentPosition > 0) {
                    notifyItemMoved(currentPosition, 0);
                    delay = mAnimationTime[2];
                } else {
                    notifyItemChanged(0);
                    delay = mAnimationTime[3];
                }

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinds every row after the animation so that neighbours' dates, avatars
                        // and corners reflect the row's new place.
                        notifyDataSetChanged();
                    }
                }, delay);

                AnalyticsService.sendEvent(AnalyticsService.Category.USER, "retry_sent_conversation_message",
                        AnalyticsService.Gesture.NONE, null, 1);
            }

            @Override
            public void onAPIError(ApiException apiException) {
                // Both flags are set so the row stays dimmed with the warning frame, and tapping
                // it opens the retry dialog again.
                message.setFailedSent(true);
                message.setSending(true);

                int currentPosition = getItemPositionById(message.getId());
                if (currentPosition >= 0) {
                    notifyItemChanged(currentPosition);
                }

                AnalyticsService.sendEvent(AnalyticsService.Category.USER, "retry_sent_conversation_message",
                        AnalyticsService.Gesture.NONE, null, 0);
            }

            @Override
            public void onRequestError(VolleyError volleyError) {
                // Same handling as an API error, but no analytics event is sent.
                message.setFailedSent(true);
                message.setSending(true);

                int currentPosition = getItemPositionById(message.getId());
                if (currentPosition >= 0) {
                    notifyItemChanged(currentPosition);
                }
            }
        });

        // The dialog is dismissed right after the request is started, not when it completes.
        dialog.dismiss();
    }

    private void setCornerRadii(final HolderMessage holder, final Message message, Message previousMessage, final Message nextMessage, boolean isCurrentUser) {
        // These are GradientDrawable corner radii in x,y pairs: top-left, top-right, bottom-right,
        // bottom-left. The top frame sets only the top pair and the bottom frame sets only the
        // bottom pair. Both start with the default radius used inside a group.
        float[] cornerRadiiTop = new float[]{
                mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius,
                0, 0, 0, 0};

        float[] cornerRadiiBottom = new float[]{0, 0, 0, 0,
                mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius, mBubbleDefaultCornerRadius};

        // The top corners are rounded when there is no earlier message, or when the earlier one is
        // a real message by another author or at another timeAgoInWords time. A negative-id
        // earlier item keeps the default radius.
        if (previousMessage != null) {
            if (previousMessage.getId().intValue() >= 0) {
                if (
                    // different author ...
                        (previousMessage.getAuthor().getMember().getId() != message.getAuthor().getMember().getId()) ||
                                // .. or time
                                (previousMessage.getAuthor().getMember().getId() == message.getAuthor().getMember().getId() &&
                                        !FormattedDateTextView.timeAgoInWords(previousMessage.getCreationTime().getDate()).equals(
                                                FormattedDateTextView.timeAgoInWords(message.getCreationTime().getDate())))
                        ) {
                    cornerRadiiTop[0] = mBubbleCornerRadius;
                    cornerRadiiTop[1] = mBubbleCornerRadius;
                    cornerRadiiTop[2] = mBubbleCornerRadius;
                    cornerRadiiTop[3] = mBubbleCornerRadius;
                }
            }
        } else {
            cornerRadiiTop[0] = mBubbleCornerRadius;
            cornerRadiiTop[1] = mBubbleCornerRadius;
            cornerRadiiTop[2] = mBubbleCornerRadius;
            cornerRadiiTop[3] = mBubbleCornerRadius;
        }

        // A message with attachments keeps default bottom corners from neighbours. Only the side
        // rule below rounds one of them.
        if (message.getFileCount() == 0) {
            if (nextMessage != null) {
                if (nextMessage.getId().intValue() >= 0) {
                    if (
                        // different author ...
                            (nextMessage.getAuthor().getMember().getId() != message.getAuthor().getMember().getId()) ||
                                    // .. or time
                                    (nextMessage.getAuthor().getMember().getId() == message.getAuthor().getMember().getId() &&
                                            !FormattedDateTextView.timeAgoInWords(nextMessage.getCreationTime().getDate()).equals(
                                                    FormattedDateTextView.timeAgoInWords(message.getCreationTime().getDate())))
                            ) {
                        cornerRadiiBottom[4] = mBubbleCornerRadius;
                        cornerRadiiBottom[5] = mBubbleCornerRadius;
                        cornerRadiiBottom[6] = mBubbleCornerRadius;
                        cornerRadiiBottom[7] = mBubbleCornerRadius;
                    }
                }
            } else {
                cornerRadiiBottom[4] = mBubbleCornerRadius;
                cornerRadiiBottom[5] = mBubbleCornerRadius;
                cornerRadiiBottom[6] = mBubbleCornerRadius;
                cornerRadiiBottom[7] = mBubbleCornerRadius;
            }
        }

        // Corners on the side away from the avatar are always rounded. For the current user these
        // are top-left and bottom-left; for others they are top-right and bottom-right.
        if (isCurrentUser) {
            cornerRadiiTop[0] = mBubbleCornerRadius;
            cornerRadiiTop[1] = mBubbleCornerRadius;
            cornerRadiiBottom[6] = mBubbleCornerRadius;
            cornerRadiiBottom[7] = mBubbleCornerRadius;
        } else {
            cornerRadiiTop[2] = mBubbleCornerRadius;
            cornerRadiiTop[3] = mBubbleCornerRadius;
            cornerRadiiBottom[4] = mBubbleCornerRadius;
            cornerRadiiBottom[5] = mBubbleCornerRadius;
        }

        holder.gdMessageContentFrameBackgroundTop.setCornerRadii(cornerRadiiTop);
        holder.gdMessageContentFrameBackgroundBottom.setCornerRadii(cornerRadiiBottom);
    }

    /**
     * Holds the views of one message row. It also holds the two mutated background drawables and
     * the message layout params that onCreateViewHolder fills in, which binding then changes in
     * place.
     */
    private static final class HolderMessage extends RecyclerBaseViewHolder {

        @InjectView(R.id.message_layout)
        public RelativeLayout rlMessage;

        @InjectView(R.id.message_avatar)
        public RoundedImageView rivAvatar;

        @InjectView(R.id.message_avatar_frame)
        public FrameLayout flAvatarFrame;

        @InjectView(R.id.message_content_layout)
        public View flMessageContentLayout;

        @InjectView(R.id.message_time_frame)
        public FrameLayout flMessageTimeFrame;

        @InjectView(R.id.message_content_frame_bottom)
        public FrameLayout flMessageContentFrameBottom;

        @InjectView(R.id.message_content_frame_top)
        public FrameLayout flMessageContentFrameTop;

        /**
         * Set in onCreateViewHolder from mutated copies of the frame backgrounds, so
         * setCornerRadii changes only this row.
         */
        public GradientDrawable gdMessageContentFrameBackgroundTop;
        public GradientDrawable gdMessageContentFrameBackgroundBottom;

        @InjectView(R.id.message_loading_frame)
        public FrameLayout flLoadingFrame;

        @InjectView(R.id.message_not_sent_warning_frame)
        public FrameLayout flWarningFrame;

        @InjectView(R.id.message_content)
        public TextView tvMessageContent;

        @InjectView(R.id.message_date)
        public FormattedDateTextView tvMessageDate;

        @InjectView(R.id.message_time)
        public FormattedDateTextView tvMessageTime;

        @InjectView(R.id.message_picture)
        public ImageView ivPicture;

        @InjectView(R.id.message_attachment_frame)
        public View attachmentFrame;

        @InjectView(R.id.message_attachment_no_picture_frame)
        public View vAttachmentNoPictureFrame;

        @InjectView(R.id.message_attachment_no_picture_name)
        public TextView tvAttachmentNoPictureName;

        /**
         * The rlMessage layout params object itself. The setMargins calls during binding change
         * its bottom margin directly.
         */
        public RelativeLayout.LayoutParams rlMessageParams;

        public HolderMessage(View itemView) {
            super(itemView);
        }
    }
}
