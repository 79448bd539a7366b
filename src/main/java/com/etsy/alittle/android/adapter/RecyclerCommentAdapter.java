/*
 * Shows comments as rows with the author's avatar and name, a relative time and the message text,
 * on top of RecyclerEntityAdapter's list, header and marker handling. onCreateViewHolder inflates
 * the comment layout for view type 0 and leaves other types to the superclass. onBindViewHolder
 * lets the superclass bind first and then fills in comment rows. Sellers are shown in blue, and
 * tapping their avatar opens their seller page.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerCommentAdapter extends RecyclerEntityAdapter<Comment> {

    public RecyclerCommentAdapter(Activity activity, Fragment fragment) {
        super(activity, fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is a comment row; any other type gets the superclass's holder.
        if (viewType == 0) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_comment, viewGroup, false);
            holder = new HolderComment(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return holder;
    }

    @Override
    public void addMarker() {
        // The marker row needs an entry in the items list, so an empty Comment takes that slot.
        addMarker(new Comment());
    }

    @Override
    public void addHeaderView(View view) {
        // A header also takes a slot in the items list, held by an empty Comment paired with the
        // given view.
        addHeaderView(new Comment(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        // Header and footer rows have no comment data, so binding stops after the superclass has
        // handled them.
        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header)) return;

        final Comment model = items.get(position);
        final HolderComment holder = (HolderComment) viewHolder;
        // The background is set again on every bind, so a recycled view always ends up white.
        holder.itemView.setBackgroundResource(R.drawable.background_white);

        if (model.getUser() != null) {
            holder.picture.load(model.getUser().getAvatarUrl());
            // A non-seller row clears the avatar listener, so a holder recycled from a seller row
            // cannot still open a seller page.
            if (!model.getUser().isSeller()) {
                holder.name.setTextColor(ContextCompat.getColor(mActivity, R.color
                        .textColorPrimary));
                holder.picture.setOnClickListener(null);
            } else {
                holder.name.setTextColor(ContextCompat.getColor(mActivity, R.color.alittle_blue));
                CompatUtil.setOnClickListener(holder.picture, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Opens the seller route, filling {seller_id} with the comment author's
                        // id.
                        Navigator.navigate(mActivity, "alm:///sellers/{seller_id}", new Navigator.Param
                                ("seller_id", model
                                        .getUser().getId()));
                    }
                });
            }
            holder.name.setText(model.getUser().getUsername());
        }

        if (model.getDate() != null) {
            // The comment date is shown relative to now, in the TIME_AGO format.
            holder.date.setText(model.getDate().getDate(), FormattedDateTextView.Format.TIME_AGO);
        }

        holder.message.setText(model.getMessage());
    }

    private static final class HolderComment extends RecyclerBaseViewHolder {

        @InjectView(R.id.comment_user_picture)
        public RoundedImageView picture;

        @InjectView(R.id.comment_username)
        public TextView name;

        @InjectView(R.id.comment_content)
        public TextView message;

        @InjectView(R.id.comment_time)
        public FormattedDateTextView date;

        public HolderComment(View view) {
            super(view);
        }
    }
}
