/*
 * Shows the conversations for one label as an endlessly scrolling list, one page of results at a
 * time. The tab parent sets the label id and title before the view exists, and onViewCreated
 * attaches the adapter, listens for counter changes and calls fillPage. fillPage either shows the
 * logged-in placeholder and calls loadData, or shows a login prompt and makes no request. loadData
 * asks MessagingService for currentPage, appends the results in the callback and moves to the next
 * page. A "messages" counter broadcast, or a user refresh, clears the list and starts again
 * through refreshData.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerConversationAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Conversations;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

/**
 * List view of all conversations
 */
public class ConversationsFragment extends AbstractInfiniteLoadingVerticalFragment<Conversation> {

    @SuppressWarnings("unused")
    private static final String TAG = ConversationsFragment.class.getSimpleName();

    /**
     * Registered in onViewCreated and unregistered in onDestroy, so one receiver lives for the
     * fragment's lifetime.
     */
    private BroadcastReceiver mLocalCountersReceiver;

    /**
     * Label id sent to MessagingService.getConversations to pick which conversations this tab
     * lists.
     */
    private int label;
    /**
     * Must equal this tab's title in the parent pager, because getRequestPriority compares it with
     * getCurrentTabLabel().
     */
    private String labelString;
    private ConversationsTabFragment mParentFragment;

    public void setLabel(int label) {
        this.label = label;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pages are numbered from 1 for the conversations request.
        mFirstPage = 1;

        // The cast requires the parent to be a ConversationsTabFragment; under any other parent it
        // throws ClassCastException.
        mParentFragment = (ConversationsTabFragment)getParentFragment();

        RecyclerConversationAdapter recyclerConversationAdapter = new RecyclerConversationAdapter(this);
        init(recyclerConversationAdapter);

        mLocalCountersReceiver = LocalBroadcastService.registerCountersChanged(getActivity(), new LocalBroadcastService.OnCountersChangedFinishListener() {
            @Override
            public void onFinish(ArrayList<String> changedCounters) {
                // Only a change to the "messages" counter reloads the list. setRefreshing(true)
                // comes first so that onResponse sees isRefreshing() and clears the old items
                // before adding the new page.
                if (changedCounters.contains("messages")) {
                    setRefreshing(true);
                    refreshData();
                }
            }
        });

        fillPage();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastService.unregisterReceiver(getContext(), mLocalCountersReceiver);
        super.onDestroy();
    }

    @Override
    public void refreshData() {
        // The data is reset before fillPage, so the next request starts from a clean paging state.
        resetData();
        fillPage();
    }

    public void fillPage() {
        if (AccountService.userIsLogged()) {
            setPlaceholder(R.drawable.ic_messages_opened, getString(R.string.conversations_placeholder_connected_title), null);
            loadData();
        } else {
            setPlaceholder(R.drawable.ic_messages, getString(R.string.conversations_placeholder_not_connected_title), null,
                    getString(R.string.connection_connect),
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            getBaseActivity().checkAskLoginDialog(null);
                        }
                    });
            // No request is made while logged out, so the placeholder and the refresh indicator
            // are settled here rather than in a callback.
            handlePlaceholder();
            setRefreshing(false);
        }
    }

    @Override
    public void loadData() {
        // Skips the call while a request is in flight or after the last page, so fast scrolling
        // cannot fetch the same page twice.
        if (!isLoading && !noPageLeft) {
            // Each callback below removes the loading marker added here.
            addMarker();

            isLoading = true;

            MessagingService.getConversations(currentPage, label, new DAOCallback<Conversations>() {
                @Override
                public Fragment getSourceFragment() {
                    return ConversationsFragment.this;
                }

                @Override
                public Request.Priority getRequestPriority() {
                    // The first load uses the default priority. Later loads become IMMEDIATE only
                    // when this fragment's tab is the one on screen, which is found by matching
                    // labelString with the parent's current tab title.
                    if (hasLoadedOnce && mParentFragment.getCurrentTabLabel().equals(labelString)) {
                        return Request.Priority.IMMEDIATE;
                    }

                    return super.getRequestPriority();
                }

                @Override
                public void onResponse(Conversations response) {
                    // On a refresh, the old items are dropped just before the new page arrives, so
                    // the list never stays empty while waiting.
                    if (isRefreshing()) {
                        emptyItems();
                    }

                    // A null or empty page ends paging.
                    if (response.getConversations() != null) {
                        if (response.getConversations().isEmpty()) {
                            noPageLeft = true;
                        } else {
                            addItems(response.getConversations(), MessagingService.getConversationsHitsPerPage());
                        }
                    } else {
                        noPageLeft = true;
                    }

                    removeMarker();
                    handlePlaceholder();
                    // The page number advances only on success, so after an error the next
                    // loadData asks for the same page again.
                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Conversations> error) {
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    // An HTTP 416 marks the end of the list rather than an error. A failure with
                    // no network response at all is always shown as an error.
                    if (error.networkResponse != null) {
                        // 416: no more pages to load
                        if (error.networkResponse.statusCode != 416) {
                            addError(error);
                        } else {
                            noPageLeft = true;
                        }
                    } else {
                        addError(error);
                    }
                }
            });
        }
    }
}
