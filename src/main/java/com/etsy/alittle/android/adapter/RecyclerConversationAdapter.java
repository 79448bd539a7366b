/*
 * Shows the signed-in user's message conversations, each with the other participant's avatar and
 * name, the subject, a relative date and a one-line preview. Colours are injected as resources,
 * and each bind picks primary or pink styling depending on whether the current user has read the
 * conversation. Tapping a row marks every participant as read in memory and redraws the list. It
 * then opens the conversation screen with its id, the other participant's login as title, and the
 * subject.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Participant;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerConversationAdapter extends RecyclerEntityAdapter<Conversation> {
    private static final String TAG = RecyclerConversationAdapter.class.getSimpleName();

    /**
     * Colour used for the author of a read conversation.
     */
    @InjectResource(R.color.textColorPrimary)
    private int mPrimaryColor;

    /**
     * Colour used for the date of a read conversation.
     */
    @InjectResource(R.color.alittle_gray_light)
    private int mDefaultTextColor;

    /**
     * Colour used for the author and date of an unread conversation.
     */
    @InjectResource(R.color.colorMain)
    private int mPinkTextColor;

    public RecyclerConversationAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is a conversation row; any other type gets the superclass's holder.
        if (viewType == 0) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_conversation, viewGroup, false);
            holder = new HolderConversation(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return holder;
    }

    @Override
    public void addMarker() {
        // The marker and header rows are each held in the items list by an empty Conversation.
        addMarker(new Conversation());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Conversation(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        // When no user is signed in, conversation rows are left unbound, because read state
        // depends on knowing who the current user is.
        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header) || !AccountService
                .userIsLogged())
            return;

        final Conversation model = items.get(position);
        final HolderConversation holder = (HolderConversation) viewHolder;

        // These defaults hold if no participant matches: an empty author, and the conversation
        // counted as read.
        String lastAuthor = "";
        boolean isRead = true;

        // Any participant other than the current user sets the author and the avatar, so with
        // several others the last one in the list wins. The current user's own entry decides
        // whether the conversation counts as read.
        for (Participant p : model.getParticipants()) {
            if (!AccountService.isCurrentUser(p.getMember().getId())) {
                lastAuthor = p.getMember().getLogin();
                holder.picture.load(p.getMember().getAvatarUrl());
            } else {
                isRead = p.isRead();
            }
        }

        holder.date.setText(model.getLastMessage().getCreationTime().getDate(),
                FormattedDateTextView.Format.TIME_AGO);
        if (isRead) {
            holder.author.setText(lastAuthor);
            holder.author.setTextColor(mPrimaryColor);
            holder.subject.setText(model.getSubject());
            holder.date.setTextColor(mDefaultTextColor);
        } else {
            // An unread conversation shows the author and subject in bold, by wrapping them in
            // strong tags and parsing them with Html.fromHtml.
            holder.author.setText(Html.fromHtml(String.format("<strong>%s</strong>", lastAuthor)));
            holder.author.setTextColor(mPinkTextColor);
            holder.subject.setText(
                    Html.fromHtml(String.format("<strong>%s</strong>", model.getSubject())));
            holder.date.setTextColor(mPinkTextColor);
        }

        String preview = model.getLastMessage().getContent();
        // Runs of line breaks become one space, so "Hi\r\n\r\nthere" previews as "Hi there". A
        // null content leaves the preview empty.
        holder.messagePreview.setText((preview != null) ? preview.replaceAll("[\n\r]+", " ") :
                null);

        // lastAuthor is reassigned in the loop above, so a final copy is needed to use it inside
        // the anonymous listener.
        final String finalLastAuthor = lastAuthor;
        CompatUtil.setOnClickListener(holder.layout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Read flags change only on the local model. Redrawing drops the bold, pink
                // styling before the conversation screen opens.
                for (Participant p : model.getParticipants()) {
                    p.setRead(true);
                }
                notifyDataSetChanged();

                Navigator.navigate(mActivity, "alm:///conversations/{conversation_id}",
                        new Navigator.Param("conversation_id", model.getId()),
                        new Navigator.Param("title", finalLastAuthor),
                        new Navigator.Param("subject", model.getSubject()));
            }
        });
    }

    private static final class HolderConversation extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_conversation_layout)
        public View layout;

        @InjectView(R.id.conversation_user_picture)
        public RoundedImageView picture;

        @InjectView(R.id.conversation_date)
        public FormattedDateTextView date;

        @InjectView(R.id.conversation_subject)
        public TextView subject;

        @InjectView(R.id.conversation_author)
        public TextView author;

        @InjectView(R.id.conversation_last_message_preview)
        public TextView messagePreview;

        public HolderConversation(View view) {
            super(view);
        }
    }
}
