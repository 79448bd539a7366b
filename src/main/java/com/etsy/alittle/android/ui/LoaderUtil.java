package com.etsy.alittle.android.ui;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

/**
 * Utility class to create and remove loaders elements in any view
 */
public class LoaderUtil {

    private static final String TAG = LoaderUtil.class.getSimpleName();

    /**
     * add a loader element to a view page
     * @param inflater layoutInflater
     * @param dataToHideView view to hide during the loading
     */
    public static void addLoadingMarker(LayoutInflater inflater,
                                        View dataToHideView) {
        if(dataToHideView != null) {
            ViewGroup parentView = ((ViewGroup) dataToHideView.getParent());
            // Only one loader per parent; a second call while one is present adds nothing.
            if (parentView != null && parentView.findViewById(R.id.marker_progress) == null) {
                View mProgressView = inflater.inflate(R.layout.marker_progress, parentView, false);
                mProgressView.setBackgroundColor(ContextCompat.getColor(mProgressView.getContext(), R.color.colorBackground));
                // Added last, so it draws above the earlier children of the parent, including the
                // hidden view.
                parentView.addView(mProgressView);
            }
        }
    }

    /**
     * add a loader element on top of a view (to hide information)
     * @param inflater layoutInflater
     * @param dataToHideView view that will be hidden
     */
    public static void addLoadingMarkerImage(LayoutInflater inflater,
                                             View dataToHideView) {
        if(dataToHideView != null) {
            ViewGroup parentView = ((ViewGroup) dataToHideView.getParent());
            if (parentView != null && parentView.findViewById(R.id.marker_progress) == null) {
                View mProgressView = inflater.inflate(R.layout.marker_progress, parentView, false);
                parentView.addView(mProgressView);
                // Background is cleared so the data stays visible underneath; being clickable it
                // swallows touches meant for that data.
                CompatUtil.setBackground(mProgressView, null);
                mProgressView.setClickable(true);
            }
        }
    }

    /**
     * add a placeholder with image and message
     * (used when no data are available) to the specified view
     * @param inflater layoutInflater
     * @param dataToHideView view that will be hidden
     * @param imageId resource id of placeholder image to display
     * @param title title to display in the placeholder
     * @param subtitle subtitle to display in the placeholder
     * @param action action title to display in the placeholder button
     * @param actionClick click listener to action to be executed
     */
    public static void addPlaceholder(LayoutInflater inflater,
                                      View dataToHideView,
                                      Integer imageId,
                                      String title,
                                      String subtitle,
                                      String action,
                                      TrackingOnClickListener actionClick) {
        addElementPage(R.id.placeholder_page, R.layout.placeholder, inflater, dataToHideView, imageId, title, subtitle, action, actionClick);
    }

    /**
     * add a placeholder error with image, title and message + button
     * (used when an unknown error occurs with transparent background)
     * @param inflater layoutInflater
     * @param dataToHideView view that will be hidden
     * @param actionClick click listener to action to be executed
     */
    public static void addPlaceholderErrorTransparent(LayoutInflater inflater,
                                                      View dataToHideView,
                                                      TrackingOnClickListener actionClick) {
        addPlaceholderError(inflater, dataToHideView, actionClick);
        // Must run after addPlaceholderError so the placeholder exists; dataToHideView must be
        // non-null and attached or this throws.
        CompatUtil.setBackground(((ViewGroup) dataToHideView.getParent()).findViewById(R.id.placeholder_page), null);
    }

    /**
     * add a placeholder error with image, title and message + button
     * (used when an unknown error occurs)
     * @param inflater layoutInflater
     * @param dataToHideView view that will be hidden
     * @param actionClick click listener to action to be executed
     */
    public static void addPlaceholderError(LayoutInflater inflater,
                                           View dataToHideView,
                                           TrackingOnClickListener actionClick) {
        addElementPage(R.id.placeholder_page,
                R.layout.placeholder,
                inflater, dataToHideView, R.drawable.ic_maintenance,
                AppInstance.getContext().getString(R.string.error_unknown_title),
                AppInstance.getContext().getString(R.string.error_unknown_subtitle),
                AppInstance.getContext().getString(R.string.error_placeholder_btn), actionClick);
    }

    /**
     * add an empty place holder page with image, title and message + button
     * the view will dynamically change
     * @param inflater layoutInflater
     * @param dataToHideView view that will be hidden
     * @param imageId resource id of placeholder image to display
     * @param title title to display in the placeholder
     * @param subtitle subtitle to display in the placeholder
     * @param action action title to display in the placeholder button
     * @param actionClick click listener to action to be executed
     */
    private static void addElementPage(int placeholderId,
                                       int placeholderLayout,
                                       LayoutInflater inflater,
                                       View dataToHideView,
                                       Integer imageId,
                                       String title,
                                       String subtitle,
                                       String action,
                                       TrackingOnClickListener actionClick) {

        // Unlike the loader helpers, there is no null check here: dataToHideView must be non-null
        // and have a parent.
        ViewGroup parentView = ((ViewGroup) dataToHideView.getParent());
        View placeholderView = parentView.findViewById(placeholderId);
        boolean wasAdded = false;
        if (placeholderView != null) {
            wasAdded = true;
        }
        // An existing placeholder is reused and its texts, listener and image overwritten, so
        // repeated calls never stack pages.
        View placeholderPage = !wasAdded ? inflater.inflate(placeholderLayout, parentView, false) : placeholderView;
        placeholderPage.setBackgroundColor(ContextCompat.getColor(placeholderPage.getContext(), R.color.colorBackground));

        TextView tvTitle = placeholderPage.findViewById(R.id.title);
        tvTitle.setText(title);
        HidableTextView tvSubtitle = placeholderPage.findViewById(R.id.subtitle);
        tvSubtitle.setText(subtitle);
        HidableTextView tvAction = placeholderPage.findViewById(R.id.action);
        tvAction.setText(action);
        tvAction.setOnClickListener(actionClick);
        ImageView ivImage = placeholderPage.findViewById(R.id.image);
        // A null imageId keeps whatever image the layout or an earlier call set.
        if (imageId != null)
            ivImage.setImageResource(imageId);

        // Only a fresh inflation is attached; a reused page is already in the parent.
        if (!wasAdded)
            parentView.addView(placeholderPage);
    }

    /**
     * remove the placeholder element of the view
     * @param dataToHideView view to clear
     */
    public static void removePlaceholder(View dataToHideView) {
        removeElement(R.id.placeholder_page, dataToHideView);
    }

    /**
     * Generic method to remove an element from the parent of a view
     */
    private static void removeElement(int placeholderId, View dataToHideView) {
        if (dataToHideView != null) {
            ViewGroup parentView = ((ViewGroup) dataToHideView.getParent());
            if (parentView != null) {
                View placeholderPage = parentView.findViewById(placeholderId);
                if (placeholderPage != null) {
                    parentView.removeView(placeholderPage);
                }
            }
        }
    }

    /**
     * remove the loader element of the view
     * @param dataToHideView view to clear
     */
    public static void removeLoadingMarker(View dataToHideView) {
        removeElement(R.id.marker_progress, dataToHideView);
    }
}
