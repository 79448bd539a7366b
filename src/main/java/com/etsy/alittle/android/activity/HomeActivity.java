package com.etsy.alittle.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.announcement.AnnouncementsFragment;
import com.etsy.alittle.android.fragment.catalog.CatalogTabFragment;
import com.etsy.alittle.android.fragment.evaluation.EvaluationsFragment;
import com.etsy.alittle.android.fragment.feed.FeedTabFragment;
import com.etsy.alittle.android.fragment.home.HomeFragment;
import com.etsy.alittle.android.fragment.messaging.ConversationsTabFragment;
import com.etsy.alittle.android.fragment.order.PurchasesTabFragment;
import com.etsy.alittle.android.fragment.order.SalesTabFragment;
import com.etsy.alittle.android.fragment.stats.StatsFragment;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittlemarket.android.R;

import java.util.Arrays;

import roboguice.inject.ContentView;

/**
 * The drawer's home: shows in place the section of the drawer item chosen, selected at start by
 * the "position" parameter or the link.
 */
@ContentView(R.layout.activity_home)
@DeepLink({"alm://home", "alm://home_buyer", "alm://home_seller", "alm:///activity_feed", "alm:///favorite_products", "alm:///favorite_sellers"})
public class HomeActivity extends AbstractDrawerActivity {
    public static final String TAG = HomeActivity.class.getSimpleName();
    // Drawer item of each position
    private static final int[] NAVIGATION_ITEMS = {R.id.navigation_item_home, R.id.navigation_item_feed,
            R.id.navigation_item_conversation, R.id.navigation_item_order, R.id.navigation_item_stats,
            R.id.navigation_item_catalog, R.id.navigation_item_sales, R.id.navigation_item_shop_evaluations};
    private int mPosition = POSITION_HOME;
    // Tab of the feed section named by a feed link, -1 for none
    private int mFeedTab = -1;
    private Fragment mFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectPage(mPosition);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.announcements_frame, new AnnouncementsFragment()).commitAllowingStateLoss();
    }

    protected String getScreenName() {
        return "home";
    }

    public void handleDeeplink() {
        Uri link = getIntent().getData();
        if (link != null) {
            mFeedTab = Arrays.asList("/activity_feed", "/favorite_products", "/favorite_sellers").indexOf(link.getPath());
            if (mFeedTab >= 0) {
                mPosition = POSITION_FEED;
            } else if ("home_seller".equals(link.getHost())) {
                mPosition = POSITION_STATS;
            }
        }
        if (getIntent().getStringExtra("position") != null) {
            mPosition = Integer.valueOf(getIntent().getStringExtra("position"));
        }
    }

    public boolean isMenuToggle() {
        return true;
    }

    /**
     * Replaces the section only when another one is chosen, so a section re-selecting its own
     * item (EvaluationsFragment) is not reloaded.
     */
    protected void selectPage(int position) {
        if (mFragment == null || position != mPosition) {
            mPosition = position;
            loadContainerFragment(mFragment = newSectionFragment(position));
            setActivityTitle(position == POSITION_HOME ? getString(R.string.app_name_default)
                    : getNavigationView().getMenu().findItem(NAVIGATION_ITEMS[position]).getTitle().toString());
        }
        mMenuDrawer.selectNavigationItem(NAVIGATION_ITEMS[position]);
    }

    private Fragment newSectionFragment(int position) {
        switch (position) {
            case POSITION_FEED:
                FeedTabFragment feed = new FeedTabFragment();
                if (mFeedTab >= 0) {
                    feed.setCurrentItem(mFeedTab);
                }
                return feed;
            case POSITION_CONVERSATIONS:
                return new ConversationsTabFragment();
            case POSITION_PURCHASES:
                return new PurchasesTabFragment();
            case POSITION_STATS:
                return new StatsFragment();
            case POSITION_CATALOG:
                return new CatalogTabFragment();
            case POSITION_SALES:
                return new SalesTabFragment();
            case POSITION_EVALUATIONS:
                return EvaluationsFragment.newInstance(AccountService.getCurrentUserId(), true);
            default:
                // EditorialFragment reads its "id" argument; the home has none.
                HomeFragment home = new HomeFragment();
                home.setArguments(new Bundle());
                return home;
        }
    }

    /**
     * Reloads the section; a seller section goes back to the home once the user is no seller.
     */
    public void reloadAfterLoginOrLogout(OnFinishListener callback) {
        super.reloadAfterLoginOrLogout(callback);
        int position = mPosition >= POSITION_STATS && !AccountService.userIsSeller() ? POSITION_HOME : mPosition;
        mFragment = null;
        selectPage(position);
    }

    // The stats pager goes back to its overview first.
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(GravityCompat.START) || !(mFragment instanceof StatsFragment)
                || !((StatsFragment) mFragment).onBackPressed(this)) {
            super.onBackPressed();
        }
    }
}
