/*
 * Shows a grid of the sellers taking part in one event. The event id comes from the arguments
 * bundle; onViewCreated installs the adapter and starts the participants request. The returned
 * users are wrapped as SellerItem entries and then added to the grid.
 */
package com.etsy.alittle.android.fragment.event;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerTypedItemAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.SellerItem;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.TypedItem;
import com.etsy.alittle.android.entity.user.Sellers;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.profile.GridFragment;
import com.etsy.alittle.android.service.EventsService;

import java.util.ArrayList;
import java.util.List;

public class EventParticipantsFragment extends GridFragment<TypedItem> {

    private int mEventId;

    public static EventParticipantsFragment newInstance(int eventId) {
        EventParticipantsFragment fragment = new EventParticipantsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEventId = getArguments().getInt("eventId");
        // init runs before loadData, so the grid has its adapter before the first results arrive.
        init(new RecyclerTypedItemAdapter(this));
        loadData();
    }

    @Override
    public void loadData() {
        // isLoading blocks a second concurrent request; it is set before the call and cleared only
        // in onResponse.
        if (!isLoading) {
            isLoading = true;
            addMarker();

            EventsService.getEventParticipants(mEventId, new DAOCallback<Sellers>() {
                @Override
                public Fragment getSourceFragment() {
                    return EventParticipantsFragment.this;
                }

                @Override
                public void onResponse(Sellers response) {
                    // A null response, a null result list or an empty list adds nothing, but the
                    // marker is still removed and handlePlaceholder still runs.
                    if (response != null && response.getResults() != null && !response.getResults().isEmpty()) {
                        addItems(toTypedItemList(response.getResults()));
                    }

                    removeMarker();
                    handlePlaceholder();
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Sellers> error) {
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    addError(error);
                }
            });
        }
    }

    /**
     * Wraps each User in a SellerItem that carries the user's id, keeping the input order; an
     * empty list gives an empty list.
     */
    private List<TypedItem> toTypedItemList(List<User> sellers) {
        List<TypedItem> sellerItems = new ArrayList<TypedItem>();
        SellerItem sellerItem;

        for (User seller : sellers) {
            sellerItem = new SellerItem();
            sellerItem.setId(seller.getId());
            sellerItem.setItem(seller);
            sellerItems.add(sellerItem);
        }
        return sellerItems;
    }
}
