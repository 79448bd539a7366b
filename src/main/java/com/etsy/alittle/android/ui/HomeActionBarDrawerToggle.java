/*
 * Drives the toolbar's navigation button as a drawer opener whose icon is a layered drawable with
 * a notification badge layer. The constructor swaps the animated drawer indicator for a fixed
 * indicator drawable, takes the toolbar's resulting icon as a LayerDrawable, tints it once and
 * makes clicks open the start drawer. After that, updateHamburger rewrites the badge layer inside
 * that same LayerDrawable from the current notification counter.
 */
package com.etsy.alittle.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.view.HamburgerBadgeDrawable;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

/**
 * Override of ActionBarDrawerToggle for drawerItem actionBar counters
 */
public class HomeActionBarDrawerToggle extends ActionBarDrawerToggle {

    /**
     * Activity kept for theme attribute lookup and for building badge drawables.
     */
    private Context mContext;
    /**
     * The drawable the toolbar actually displays, so layer edits followed by invalidateSelf redraw
     * the button without setting the icon again.
     */
    private LayerDrawable mHamburgerIcon;

    public HomeActionBarDrawerToggle(Activity activity,
                                     final DrawerLayout drawerLayout,
                                     Toolbar toolbar,
                                     int openDrawerContentDescRes,
                                     int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        mContext = activity;
        setHomeAsUpIndicator(R.drawable.ic_navigation_menu_notifications);
        // With the drawer indicator disabled the toolbar shows the indicator set just above, which
        // the cast below needs to be a layer list, so the icon must be read only after these two
        // calls.
        setDrawerIndicatorEnabled(false);
        mHamburgerIcon = (LayerDrawable) toolbar.getNavigationIcon();
        colorizeHamburger();
        // A tap opens the drawer from the start edge, replacing the toggle's default handling.
        setToolbarNavigationClickListener(new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Update hamburger icon
     */
    public void updateHamburger() {
        setBadge();
    }

    /**
     * Tint hamburger menu icon with the theme's secondary text color
     */
    private void colorizeHamburger() {
        final TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        // Only a plain color int is used; any other resolved type, such as a color state list,
        // leaves the icon untinted.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // mutate() keeps the filter off other users of the same drawable resource; SRC_IN
            // repaints every opaque pixel in the theme color.
            mHamburgerIcon.mutate().setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
            mHamburgerIcon.invalidateSelf();
        }
    }

    /**
     * Updates the badge for the navigation menu
     */
    private void setBadge() {
        if (mHamburgerIcon != null) {
            //Reuse drawable if possible
            Drawable reuse = mHamburgerIcon.findDrawableByLayerId(R.id.ic_navigation_menu_badge);
            HamburgerBadgeDrawable badge;
            // Reuses the badge already in the layer so repeated updates keep one drawable; on the
            // first call, or if the layer holds another type, a new badge is built.
            if (reuse != null && reuse instanceof HamburgerBadgeDrawable) {
                badge = (HamburgerBadgeDrawable) reuse;
            } else {
                badge = new HamburgerBadgeDrawable(mContext);
            }
            // Below Jelly Bean the icon keeps its current layers and no count is shown.
            if (CompatUtil.IS_AT_LEAST_JELLY_BEAN) {
                // The count is read from the app-wide counters at call time, so updateHamburger
                // has to be called again whenever they change.
                badge.setCount(AppInstance.getCounters().getNotificationsCounter());
                mHamburgerIcon.mutate();
                mHamburgerIcon.setDrawableByLayerId(R.id.ic_navigation_menu_badge, badge);
                mHamburgerIcon.invalidateSelf();
            }
        }
    }
}
