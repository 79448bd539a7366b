/*
 * Hosts one ConversationsFragment per entry of Conversations.LABELS as scrollable tabs, and adds a
 * menu action that opens the dialog for starting a conversation. Each child receives the label id
 * and its localized title. The same title is used as the tab title, so getCurrentTabLabel lets a
 * child tell whether it is the visible tab.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.etsy.alittle.android.entity.messaging.Conversations;
import com.etsy.alittle.android.fragment.common.AbstractTabFragment;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationsTabFragment extends AbstractTabFragment<ConversationsFragment> {

    /**
     * Injected dialog shown by the start-conversation menu item.
     */
    @Inject
    private AddUserConversationDialogFragment mContactDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void loadData() {
        List<Pair<String, ConversationsFragment>> pages = new ArrayList<>();

        // The key is the label id for the request, and the value is the string resource for the
        // title. The title goes both to the child and to the page pair so the two stay equal.
        for (Map.Entry<Integer, Integer> label : Conversations.LABELS.entrySet()) {
            ConversationsFragment fragment = new ConversationsFragment();
            fragment.setLabel(label.getKey());
            fragment.setLabelString(getString(label.getValue()));
            pages.add(new Pair<>(getString(label.getValue()), fragment));
        }

        adapter.addPages(pages);
        // A limit of size minus one keeps every tab alive; with 4 labels the limit is 3. Each
        // child then loads once and keeps its counters receiver registered.
        viewPager.setOffscreenPageLimit(pages.size() - 1);

        // Scrollable tabs
        tabLayout.setTabMode(0);
        tabLayout.setupWithViewPager(viewPager);
    }

    public String getCurrentTabLabel() {
        // Read by the children to choose the priority of their requests.
        return adapter.getPageTitle(viewPager.getCurrentItem()).toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.conversations, menu);
        // Tints the start-conversation icon with the theme's secondary text color.
        ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_start_conversation, android.R.attr.textColorSecondary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_start_conversation:
                mContactDialog.show(getChildFragmentManager());
                handled = true;
                break;
            default:
                // Any other item is left to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
