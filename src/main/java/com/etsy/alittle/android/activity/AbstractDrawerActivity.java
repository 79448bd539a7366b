package com.etsy.alittle.android.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Counters;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.CounterService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.MenuDrawer;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Activity with the navigation drawer (layout activity_home) and its counters. The drawer's
 * sections are HomeActivity's positions: elsewhere, selecting one opens the home at it.
 */
public abstract class AbstractDrawerActivity extends TrackingAbstractBaseActivity {
    protected static final int POSITION_HOME = 0, POSITION_FEED = 1, POSITION_CONVERSATIONS = 2,
            POSITION_PURCHASES = 3, POSITION_STATS = 4, POSITION_CATALOG = 5, POSITION_SALES = 6,
            POSITION_EVALUATIONS = 7;

    @InjectView(R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;
    @InjectView(R.id.navigation_view)
    private NavigationView mNavigationView;
    protected MenuDrawer mMenuDrawer;
    private BroadcastReceiver mCountersReceiver;
    private TextView mCartCounter;

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public NavigationView getNavigationView() {
        return mNavigationView;
    }

    /**
     * Whether the toolbar shows the hamburger (with the counters badge) instead of the Up button.
     */
    public boolean isMenuToggle() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuDrawer = new MenuDrawer(this, false);
        mMenuDrawer.loadData(null);
        // Reset means the counters changed on the server and are fetched again.
        mCountersReceiver = LocalBroadcastService.registerCounters(this, new LocalBroadcastService.OnCountersFinishListener() {
            @Override
            public void onFinish(boolean resetCounters) {
                if (resetCounters) {
                    loadCounters();
                } else {
                    updateCounters();
                }
            }
        });
    }

    // The toolbar's cart action: the cart's count, opening the cart.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart, menu);
        mCartCounter = (TextView) menu.findItem(R.id.action_cart).getActionView();
        mCartCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(AbstractDrawerActivity.this, "alm:///cart");
            }
        });
        updateCounters();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCounters();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastService.unregisterReceiver(this, mCountersReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The callback (what waited for the login) runs once the account is loaded.
     */
    @Override
    public void reloadAfterLoginOrLogout(final OnFinishListener callback) {
        super.reloadAfterLoginOrLogout(null);
        loadCounters();
        mMenuDrawer.loadData(new MenuDrawer.OnAccountLoadedListener() {
            @Override
            public void onAccountLoaded(boolean success) {
                if (success && callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private void loadCounters() {
        if (!AccountService.userIsLogged()) {
            updateCounters();
            return;
        }
        CounterService.get(new DAOCallback<Counters>() {
            @Override
            public Fragment getSourceFragment() {
                return null;
            }

            @Override
            public void onResponse(Counters response) {
                updateCounters();
            }

            @Override
            public void onAPIError(ApiException<Counters> error) {
            }

            @Override
            public void onRequestError(VolleyError error) {
            }
        });
    }

    private void updateCounters() {
        Counters counters = AppInstance.getCounters();
        mMenuDrawer.setMenuCounter(R.id.navigation_item_conversation, counters.getMessages());
        mMenuDrawer.setMenuCounter(R.id.navigation_item_order, counters.getPurchases());
        mMenuDrawer.setMenuCounter(R.id.navigation_item_sales, counters.getSales());
        if (mCartCounter != null) {
            mCartCounter.setText(counters.getCartProducts() > 0 ? String.valueOf(counters.getCartProducts()) : null);
        }
        if (mMenuDrawer.getDrawerToggle() != null) {
            mMenuDrawer.getDrawerToggle().updateHamburger();
        }
    }

    /**
     * A blocking announcement locks the drawer closed.
     */
    public void setMenuDrag(boolean enabled) {
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Shows the home at this position; HomeActivity shows it in place.
     */
    protected void selectPage(int position) {
        Navigator.navigate(this, "alm://home", new Navigator.Param("position", position));
    }

    public void selectDiscoverPage() {
        selectPage(POSITION_HOME);
    }

    public void selectFeedPage() {
        selectPage(POSITION_FEED);
    }

    public void selectConversationsPage() {
        selectPage(POSITION_CONVERSATIONS);
    }

    public void selectPurchasesPage() {
        selectPage(POSITION_PURCHASES);
    }

    public void selectStatsPage() {
        selectPage(POSITION_STATS);
    }

    public void selectCatalogPage() {
        selectPage(POSITION_CATALOG);
    }

    public void selectSalesPage() {
        selectPage(POSITION_SALES);
    }

    /**
     * Opens the user's own shop page, so the item is not left checked.
     */
    public boolean selectShopPreviewPage() {
        Navigator.navigate(this, "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", AccountService.getCurrentUserId()));
        return false;
    }

    public boolean selectShopEvaluationsPage() {
        selectPage(POSITION_EVALUATIONS);
        return true;
    }
}
