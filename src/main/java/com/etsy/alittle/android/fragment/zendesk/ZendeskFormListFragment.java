/*
 * Lists the available ticket forms and passes the one the user taps to the activity. onViewCreated
 * stores the activity and the view to hide, then calls loadData, which requests the forms
 * asynchronously through ZendeskService. On success, fillForms rebuilds the list with one tappable
 * row per form showing its display name, and the loading marker is removed. API failures pass
 * their status code to addError, and network failures pass the Volley error.
 */
package com.etsy.alittle.android.fragment.zendesk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ZendeskActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.zendesk.TicketForm;
import com.etsy.alittle.android.entity.zendesk.TicketForms;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.ZendeskService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class ZendeskFormListFragment extends AbstractLoadingFragment
{

    @SuppressWarnings("unused")
    private static final String TAG = ZendeskFormListFragment.class.getSimpleName();

    private ZendeskActivity mZendeskActivity;

    @InjectView(R.id.scroll_view)
    private ScrollView scrollView;
    @InjectView(R.id.list_zendesk_form)
    private ViewGroup vgListZendeskForm;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_zendesk_form_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mZendeskActivity = (ZendeskActivity) getActivity();

        mViewToHide = scrollView;

        // Loading starts as soon as the view exists, so the list is fetched again each time the
        // view is created.
        loadData();
    }

    @Override
    public void loadData()
    {
        // The marker stays until a response arrives; neither error path removes it here, and both
        // report through addError instead.
        addMarker();
        ZendeskService.getTicketForms(new DAOCallback<TicketForms>()
        {
            @Override
            public Fragment getSourceFragment()
            {
                return ZendeskFormListFragment.this;
            }

            @Override
            public void onResponse(TicketForms response)
            {
                fillForms(response);
                removeMarker();
            }

            @Override
            public void onAPIError(ApiException<TicketForms> error)
            {
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error)
            {
                addError(error);
            }
        });
    }

    private void fillForms(TicketForms ticketForms)
    {
        // Old rows are cleared first so a reload does not repeat forms; a null response leaves the
        // list empty.
        vgListZendeskForm.removeAllViews();
        if (ticketForms != null) {
            for (TicketForm ticketForm : ticketForms.getTicketForms()) {
                addForm(ticketForm);
            }
        }
    }

    private void addForm(final TicketForm ticketForm)
    {
        View row = getActivity().getLayoutInflater().inflate(R.layout.item_simple_with_divider, vgListZendeskForm,
                false);
        TextView tvInfo = (TextView) row.findViewById(R.id.info_text);

        tvInfo.setText(ticketForm.getDisplayName());

        CompatUtil.setOnClickListener(row, new TrackingOnClickListener()
        {
            @Override
            public void onViewClick(View view)
            {
                // ticketForm is final, so each row's listener keeps the form it was built for.
                mZendeskActivity.selectForm(ticketForm);
            }
        });

        vgListZendeskForm.addView(row);
    }
}
