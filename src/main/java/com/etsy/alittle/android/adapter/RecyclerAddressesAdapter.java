package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.fragment.address.AddressesFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * The user's addresses; tapping one opens its edit form.
 */
public class RecyclerAddressesAdapter extends RecyclerEntityAdapter<Address> {

    public RecyclerAddressesAdapter(AddressesFragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 0 is the address row; any other type is left to the base class.
        if (viewType == 0) {
            return new HolderAddress(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_address_info, viewGroup, false));
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Header and footer holders are bound by super alone; only item rows go on to the cast to
        // HolderAddress, which would fail on them.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final Address model = items.get(position);
        HolderAddress holder = (HolderAddress) viewHolder;

        // The title is cleared on every bind because holders are recycled and could still show
        // text from an earlier row.
        holder.htvTitle.setText(null);
        holder.tvValue.setText(model.getSpannable(mActivity));

        // A new listener is set on each bind and captures this bind's model, so a recycled row
        // opens the address it now shows.
        CompatUtil.setOnClickListener(holder.itemView, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The id param matches the {id} placeholder in the route; the full Address is
                // passed as data as well.
                Navigator.navigate(mActivity, "alm:///addresses/{id}/edit",
                        new Navigator.Param("id", model.getId()), new Navigator.Param("data", model));
            }
        });
    }

    @Override
    public void addMarker() {
        addMarker(new Address());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Address(), view);
    }

    protected static final class HolderAddress extends RecyclerBaseViewHolder {
        @InjectView(R.id.info_address_title)
        public HidableTextView htvTitle;
        @InjectView(R.id.info_address_value)
        public TextView tvValue;

        public HolderAddress(View itemView) {
            super(itemView);
        }
    }
}
