/*
 * Sets up and keeps in step the navigation drawer of an AbstractDrawerActivity: item fonts,
 * routing of item taps to activity pages or app links, the account header, seller and debug
 * visibility, per-item counters and the optional hamburger toggle. The constructor runs init once,
 * which reads the header view and installs the listeners; updateHeader and updateMenu re-read
 * AccountService and may be called any time afterwards. loadData redraws the header from cached
 * state, fetches the full account when the session holds only a partial user, and tells an
 * OnAccountLoadedListener whether navigation can go on.
 */
package com.etsy.alittle.android.ui;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractDrawerActivity;
import com.etsy.alittle.android.activity.AccountActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiError;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.CrashlyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.RoboGuice;

/**
 * Class to manage menu start drawer
 * - listeners, counters, fonts, statut.
 */
public class MenuDrawer {

    private static final String TAG = MenuDrawer.class.getSimpleName();

    private RoundedImageView mProfileAvatar;
    private TextView mTitle;
    private View mHeader;

    /**
     * Pixel padding applied to the top of the navigation view only while the header is hidden.
     */
    private int mTopPadding;

    /**
     * True while an account request is pending; keeps loadData from starting a second one.
     */
    private boolean accountLoading = false;

    /**
     * Stays null when the activity does not use the menu toggle, because init only builds it in
     * that case.
     */
    private HomeActionBarDrawerToggle drawerToggle;
    private AbstractDrawerActivity mActivity;
    private boolean mPreselectFirstPosition;

    public MenuDrawer(AbstractDrawerActivity activity, boolean preselectFirstPosition) {
        mActivity = activity;
        mPreselectFirstPosition = preselectFirstPosition;
        mTopPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_padding_top);
        RoboGuice.getInjector(activity).injectMembers(this);
        init();
    }

    /**
     * Get the drawerToggle object (hamburger menu)
     */
    public HomeActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Select an element in the navigation items with its id
     */
    public void selectNavigationItem(@IdRes int navigationId) {
        // Other items' action views are cleared first, since setCheckedItem moves the menu's
        // checked state and not the selected flag the item listener sets on action views.
        clearActionViewSelection(navigationId);
        mActivity.getNavigationView().setCheckedItem(navigationId);
    }

    /**
     * Visits top-level items and one level of submenus, deselecting every action view except the
     * one for navigationId; deeper submenus are not visited and the target's own action view keeps
     * its state.
     */
    private void clearActionViewSelection(@IdRes int navigationId) {
        Menu menu = mActivity.getNavigationView().getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if (menuItem.getActionView() != null && menuItem.getItemId() != navigationId) {
                        menuItem.getActionView().setSelected(false);
                    }
                    SubMenu subMenu = menuItem.getSubMenu();
                    if (subMenu != null) {
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem subItem = subMenu.getItem(j);
                            if (subItem.getActionView() != null && subItem.getItemId() != navigationId) {
                                subItem.getActionView().setSelected(false);
                            }
                        }
                    }
                }
    }

    /**
     * Update menu header elements (user infos and padding of navigation menu
     * when header is not showed)
     */
    public void updateHeader() {
        // The avatar goes back to its placeholder first, so a previous user's picture does not
        // stay visible after logout or while the new image loads.
        mProfileAvatar.loadPlaceholder();
        // Top padding is used only when logged out, which is exactly when the header below is
        // hidden.
        mActivity.getNavigationView().setPadding(0, !AccountService.userIsLogged() ? mTopPadding : 0, 0, 0);
        mActivity.getNavigationView().getMenu().setGroupVisible(R.id.navigation_items_logged_out, !AccountService.userIsLogged());
        if (AccountService.userIsLogged()) {
            mHeader.setVisibility(View.VISIBLE);
            // Uses the cached current user; loadData calls this again once the full account has
            // arrived.
            mTitle.setText(AccountService.getCurrentUser().getUsername());
            mProfileAvatar.load(AccountService.getCurrentUser().getAvatarUrl());
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Update menu elements
     * (seller part and debug)
     */
    public void updateMenu() {
        // Both checks read AccountService at call time, which is why loadData runs this again
        // after the account loads.
        mActivity.getNavigationView().getMenu().setGroupVisible(R.id.navigation_items_seller, AccountService.userIsSeller());
        // The result of findItem is used directly, so the menu must define navigation_item_debug.
        mActivity.getNavigationView().getMenu().findItem(R.id.navigation_item_debug).setVisible(AccountService.isDebugOrAdmin());
    }

    private void init() {
        mActivity.getNavigationView().setItemTextAppearance(R.style.TextAppearance_OpenSansExtraBold);
        setNavigationItemStyle();

        // Listener on navigation drawer items
        mActivity.getNavigationView().setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Closing drawer on item click
                mActivity.getDrawerLayout().closeDrawers();

                // Marks the tapped item's action view as selected; selectNavigationItem clears it
                // again on the other items.
                if (item.getActionView() != null)
                    item.getActionView().setSelected(true);

                // Returning true lets NavigationView show the item as selected; the information
                // and debug items return false so the checked item stays on the current page after
                // a link opens, and the shop items pass on the activity's own answer.
                switch (item.getItemId()) {
                    // Navigation
                    case R.id.navigation_item_home:
                        mActivity.selectDiscoverPage();
                        return true;
                    case R.id.navigation_item_feed:
                        mActivity.selectFeedPage();
                        return true;
                    case R.id.navigation_item_conversation:
                        mActivity.selectConversationsPage();
                        return true;
                    case R.id.navigation_item_order:
                        mActivity.selectPurchasesPage();
                        return true;
                    case R.id.navigation_item_login:
                        mActivity.checkAskLoginDialog(null);
                        return true;

                    // Account
                    case R.id.navigation_item_stats:
                        mActivity.selectStatsPage();
                        return true;
                    case R.id.navigation_item_catalog:
                        mActivity.selectCatalogPage();
                        return true;
                    case R.id.navigation_item_sales:
                        mActivity.selectSalesPage();
                        return true;
                    
                    // Settings
                    case R.id.navigation_item_shop_preview:
                        return mActivity.selectShopPreviewPage();
                    case R.id.navigation_item_shop_evaluations:
                        return mActivity.selectShopEvaluationsPage();

                    // Information
                    case R.id.navigation_item_question:
                        Navigator.navigate(mActivity, "alm:///zendesk");
                        return false;
                    case R.id.navigation_item_about:
                        Navigator.navigate(mActivity, "alm:///about");
                        return false;

                    // Debug display
                    case R.id.navigation_item_debug:
                        // Rechecked at tap time, since the item's visibility dates from the last
                        // updateMenu run.
                        if (AccountService.isDebugOrAdmin())
                            Navigator.navigate(mActivity, "alm:///debug");
                        return false;
                }

                // Ids not matched above are still reported as handled and shown as selected.
                return true;
            }
        });

        if (mPreselectFirstPosition)
            mActivity.getNavigationView().setCheckedItem(R.id.navigation_item_home);

        // The first header view; updateHeader shows or hides it depending on login state.
        mHeader = mActivity.getNavigationView().getHeaderView(0);

        CompatUtil.setOnClickListener(mHeader, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mActivity.getDrawerLayout().closeDrawers();
                // Thanks to the short-circuit, AccountActivity never runs the login check;
                // elsewhere the account link opens only when checkAskLoginDialog returns true.
                if (!(mActivity instanceof AccountActivity) && mActivity.checkAskLoginDialog(null))
                    Navigator.navigate(mActivity, "alm:///account");
            }
        });

        mTitle = mHeader.findViewById(R.id.title);
        mProfileAvatar = mHeader.findViewById(R.id.profile_avatar);

        // Applies seller and debug visibility from the current account state; the header itself is
        // left to loadData.
        updateMenu();

        // Setup drawerToggle support for hamburger
        if (mActivity.isMenuToggle()) {
            // Both accessibility descriptions use the app title string.
            drawerToggle = new HomeActionBarDrawerToggle(
                    mActivity,
                    mActivity.getDrawerLayout(),
                    mActivity.getToolbar(),
                    R.string.app_name_title,  /* "open drawer" description for accessibility */
                    R.string.app_name_title  /* "close drawer" description for accessibility */
            );
            // Registering as drawer listener and then syncState brings the toggle in line with the
            // drawer's current open state.
            mActivity.getDrawerLayout().addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    /**
     * Set fonts and color to navigation menu items
     */
    @SuppressWarnings("ResourceType")
    private void setNavigationItemStyle() {
        Menu menu = mActivity.getNavigationView().getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            // Each title is rebuilt as a spannable so the navigation font can be applied as a span
            // over its whole length.
            SpannableString mNewTitle = new SpannableString(item.getTitle());
            StringUtil.setSpanFont(mActivity,
                    mNewTitle,
                    R.string.app_navigation_text_font,
                    mNewTitle.length());

            SubMenu subMenu = item.getSubMenu();
            // Items that own a submenu act as section titles and are also coloured lighter gray;
            // their children get only the font.
            if (subMenu != null) {
                StringUtil.setSpanColor(mActivity,
                        mNewTitle,
                        R.color.alittle_gray_lighter,
                        mNewTitle.length());
            }

            item.setTitle(mNewTitle);

            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subItem = subMenu.getItem(j);

                    SpannableString mNewSubTitle = new SpannableString(subItem.getTitle());
                    StringUtil.setSpanFont(mActivity,
                            mNewSubTitle,
                            R.string.app_navigation_text_font,
                            mNewSubTitle.length());
                    subItem.setTitle(mNewSubTitle);
                }
            }
        }
    }

    /**
     * Update counter of a specified menu item
     */
    public void setMenuCounter(@IdRes int itemId, int count) {
        MenuItem menuItem = mActivity.getNavigationView().getMenu().findItem(itemId);
        if (menuItem != null) {
            // Finds the item a second time and expects it to have an action view; a count of zero
            // or less clears the text rather than showing 0.
            HidableTextView mCounterView = (HidableTextView) mActivity.getNavigationView().getMenu().findItem(itemId).getActionView().findViewById(R.id.menu_counter);
            if (mCounterView != null)
                mCounterView.setText(count > 0 ? String.valueOf(count) : null);
        }
    }

    public void loadData(OnAccountLoadedListener listener) {
        updateHeader();

        // Only a logged-in user with a partial account is fetched; logged-out or fully loaded
        // users go straight to the listener with true.
        if (AccountService.userIsLogged() && !AccountService.userIsFullyLogged()) {    // If user is logged but not full user
            // While a request is pending, later calls return without ever calling their listener;
            // only the caller that started the request hears the result.
            if (!accountLoading) {
                accountLoading = true;
                AccountService.getAccount(new DAOCallback<User>() {

                    @Override
                    public Fragment getSourceFragment() {
                        return null;
                    }

                    @Override
                    public Activity getSourceActivity() {
                        return mActivity;
                    }

                    @Override
                    public void onResponse(User response) {
                        // With the full user now stored, the header and the seller and debug items
                        // are redrawn.
                        updateHeader();
                        updateMenu();
                        if (listener != null) {
                            listener.onAccountLoaded(true);
                        }
                        accountLoading = false;
                    }

                    @Override
                    public void onAPIError(ApiException error) {
                        CrashlyticsService.logException(error.getException());

                        // User no longer authenticated, so logout
                        if (error.getError() == ApiError.USER_NOT_FOUND || error.getError() == ApiError.USER_NOT_CONNECTED) {
                            AccountService.logout();
                            updateHeader();
                            mActivity.reloadAfterLoginOrLogout(null);
                            if (listener != null) {
                                listener.onAccountLoaded(true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onAccountLoaded(false);
                            }
                        }
                        // The flag is cleared on every outcome so a later loadData can retry.
                        accountLoading = false;
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        // Network-level failures report false and keep the session as it is.
                        if (listener != null) {
                            listener.onAccountLoaded(false);
                        }
                        accountLoading = false;
                    }
                });
            }
        } else {
            if (listener != null) {
                listener.onAccountLoaded(true);
            }
        }
    }

    /**
     * interface on the account private callback
     * allow to arborate the navigation behavior after data loading
     */
    public interface OnAccountLoadedListener {
        /**
         * success is false only when a request failed with the session left as it was; every other
         * path passes true.
         */
        void onAccountLoaded(boolean success);
    }

}
