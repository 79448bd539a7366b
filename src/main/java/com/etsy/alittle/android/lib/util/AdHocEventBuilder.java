package com.etsy.alittle.android.lib.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewParent;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.lib.logger.AnalyticsLogAttribute;
import com.etsy.alittle.android.lib.logger.AnalyticsTracker;
import com.etsy.alittle.android.lib.logger.ITrackedObject;
import com.etsy.alittle.android.lib.logger.ITrackingView;
import com.etsy.alittle.android.lib.logger.TrackedObject;
import com.etsy.alittle.android.lib.logger.ViewAnalyticsTracker;
import com.etsy.alittle.android.util.Logger;

import java.util.HashMap;
import java.util.List;

// Analytics event builder to be used for tracking operations that are inconvenient
// to attach to a specific parameter class
public class AdHocEventBuilder {
    private static final String TAG = AdHocEventBuilder.class.getSimpleName();

    private AnalyticsTracker mTracker;
    @NonNull
    private String mEventName;
    private HashMap<AnalyticsLogAttribute, Object> mEventAttributes;

    public AdHocEventBuilder(@NonNull String eventName) {
        mEventName = eventName;
    }

    /**
     * Returns this builder so that calls can be chained; a later value for the same attribute
     * replaces an earlier one.
     */
    public AdHocEventBuilder addAttribute(@NonNull AnalyticsLogAttribute attribute, Object value) {
        addTrackedObject(new TrackedObject(attribute, value));
        return this;
    }

    /**
     * Null objects and null parameter maps are ignored, and the attribute map is created on first
     * use, so it stays null until an attribute is added.
     */
    private void addTrackedObject(ITrackedObject trackedObject) {
        if (trackedObject != null) {
            if (mEventAttributes == null) {
                mEventAttributes = new HashMap<>();
            }

            HashMap<AnalyticsLogAttribute, Object> attributeMap = trackedObject.getTrackingParameters();
            if (attributeMap != null) {
                mEventAttributes.putAll(attributeMap);
            }
        }
    }

    /**
     * Sends the event as non-primary.
     */
    public void send() {
        send(false);
    }

    /**
     * When the flag is off, nothing is sent and no tracker is resolved. The attributes may still
     * be null if none were added.
     */
    public void send(boolean isPrimary) {
        // The event is only sent when the adhoc tracking feature flag is enabled
        if (ConfigService.isFeatureEnabled("NativeAnalyticsShouldTrackViewWithAdhocTracker")) {
            // The resolved tracker is cached, so later sends from this builder reuse it.
            if (mTracker == null) {
            // No tracker set on this builder, fall back to the app-wide tracker
                mTracker = AppInstance.getAnalyticsTracker();
            }

            mTracker.trackAdHocEvent(mEventName, isPrimary, mEventAttributes);
        }
    }

    // Traverse the view's FragmentManagers to get any ITrackingView found
    // If none found, will check the View's current Context.
    public static ViewAnalyticsTracker findViewTracker(@NonNull View view) {
        // Returns the tracking context of the nearest ancestor fragment that is an ITrackingView,
        // then falls back to the context itself, and returns null when neither is one.
        Logger.d(TAG, "findViewTracker start");
        Context context = view.getContext();
        // Keyed by each fragment's root view, so ancestor views can be matched to their fragment
        // in a single lookup.
        HashMap<View, Fragment> fragmentIdMap = new HashMap<>();

        if (context instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

            // The map is filled before the walk up the tree, because the lookups depend on it
            // holding every nested fragment.
            addHierarchyFragments(fm, fragmentIdMap);

            ViewParent vParent = view.getParent();
            // The walk goes from the nearest parent outward, so an inner fragment wins over the
            // fragment that contains it.
            while (vParent != null) {
                if (vParent instanceof  View) {
                    Fragment parentFragment = fragmentIdMap.get(vParent);

                    // A fragment that is found but does not implement ITrackingView does not end
                    // the search; the walk keeps going outward.
                    if (parentFragment != null) {
                        if (parentFragment instanceof ITrackingView) {
                            return ((ITrackingView) parentFragment).getAnalyticsContext();
                        }

                    }
                }

                vParent = vParent.getParent();
            }
        }

        if (context instanceof ITrackingView) {
            return ((ITrackingView)view.getContext()).getAnalyticsContext();
        }

        return null;
    }

    // Add all fragment views via starting fragment manger, traversing down recusively
    // We record (view, Fragment) pairs so that a view can be matched up with its fragment
    private static void addHierarchyFragments(@NonNull FragmentManager fm, @NonNull HashMap<View, Fragment> fragmentIdMap) {
        // Depth-first over each fragment and its child fragments. Fragments without a view are not
        // mapped, but their children are still visited.
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null) {
            FragmentManager cm;

            for (Fragment iFragment : fragments) {
                if (iFragment != null) {
                    if (iFragment.getView() != null) {
                        fragmentIdMap.put(iFragment.getView(), iFragment);
                    }

                    cm = iFragment.getChildFragmentManager();

                    if (cm != null && cm.getFragments() != null) {
                        addHierarchyFragments(cm, fragmentIdMap);
                    }
                }
            }
        }
    }

}
