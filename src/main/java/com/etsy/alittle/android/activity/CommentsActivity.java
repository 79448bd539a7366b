/*
 * Shows the comments of one product in a CommentsFragment and adds an action-bar button that opens
 * that fragment's add-comment dialog. handleDeeplink turns the link's "id" text into mProductId,
 * which onCreate hands to the fragment.
 */
package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.comment.CommentsFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///products/{id}/comments"})
public class CommentsActivity extends TrackingAbstractBaseActivity {
    private int mProductId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(CommentsFragment.newInstance(mProductId));
    }

    // The list's only way to write a comment: its fragment's showAddCommentDialog.
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.add_comment_button, 0, R.string.add_comment_dialog_new_comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    // Casts whatever fills R.id.content_frame to CommentsFragment, so it relies on the fragment
    // loaded in onCreate; other items go to the base class.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.add_comment_button) {
            return super.onOptionsItemSelected(item);
        }
        ((CommentsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).showAddCommentDialog();
        return true;
    }

    protected String getScreenName() {
        return "comments";
    }

    public void handleDeeplink() {
        try {
            // Integer.valueOf throws NumberFormatException both for text such as "collier" and for
            // a missing extra, since null does not parse.
            mProductId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }
}
