package com.etsy.alittle.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.announcement.Announcements;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Announcement rows: title and short description; a tap opens the full content (remote page or
 * text) and dismissible ones can be closed for good.
 */
public class RecyclerAnnouncementAdapter extends RecyclerEntityAdapter<Announcements.Announcement> {

    /**
     * Dismissed announcements, keyed by their id as a string.
     */
    private SharedPreferences mSharedAnnouncements = mActivity.getSharedPreferences(
            mActivity.getString(R.string.shared_prefs_announcements), Context.MODE_PRIVATE);

    /**
     * The preferences field is initialised after this super call returns, so it relies on the base
     * constructor having set mActivity.
     */
    public RecyclerAnnouncementAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    /**
     * Only the presence of a key counts; the stored boolean values are never read, so an id stored
     * as false would still be returned.
     */
    public Set<String> getAnnouncementPreferences() {
        return mSharedAnnouncements.getAll().keySet();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 0 is the announcement row; any other type is left to the base class.
        if (viewType == 0) {
            return new HolderAnnouncement(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_announcement, viewGroup, false));
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Header and footer holders are bound by super alone, before the cast to
        // HolderAnnouncement.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final Announcements.Announcement model = items.get(position);
        final HolderAnnouncement holder = (HolderAnnouncement) viewHolder;

        holder.tvTitle.setText(model.getTitle());
        holder.tvDescription.setText(model.getShortDescription());

        // content is captured as final for the listener, and a null listener is passed when there
        // is no content, so the click body never sees a null content.
        final Announcements.Announcement.Content content = model.getContent();
        CompatUtil.setOnClickListener(holder.itemView, content == null ? null : new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // A remote URL wins over inline text when both are set; the text route is taken
                // even when the text itself is null.
                if (content.getRemoteContentUrl() != null) {
                    Navigator.navigate(mActivity, "alm:///web", new Navigator.Param("url", content.getRemoteContentUrl()),
                            new Navigator.Param("title", model.getTitle()));
                } else {
                    Navigator.navigate(mActivity, "alm:///text", new Navigator.Param("text", content.getText()),
                            new Navigator.Param("title", model.getTitle()));
                }
            }
        });

        // Visibility is set both ways on every bind because a recycled holder may still carry the
        // previous row's state.
        holder.vDismiss.setVisibility(model.isDismissible() ? View.VISIBLE : View.GONE);
        CompatUtil.setOnClickListener(holder.vDismiss, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The id is stored in its String.valueOf form, e.g. 42 becomes key "42", the same
                // form getAnnouncementPreferences returns; apply writes in the background, so the
                // row is removed without waiting for the disk.
                mSharedAnnouncements.edit().putBoolean(String.valueOf(model.getId()), true).apply();
                // The position is read at click time rather than taken from the bind, because
                // earlier removals may have shifted this row.
                removeItem(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public void addMarker() {
        addMarker(new Announcements.Announcement());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Announcements.Announcement(), view);
    }

    private static final class HolderAnnouncement extends RecyclerBaseViewHolder {
        @InjectView(R.id.announcement_title)
        public TextView tvTitle;
        @InjectView(R.id.announcement_description)
        public TextView tvDescription;
        @InjectView(R.id.announcement_dismiss)
        public View vDismiss;

        public HolderAnnouncement(View itemView) {
            super(itemView);
        }
    }
}
