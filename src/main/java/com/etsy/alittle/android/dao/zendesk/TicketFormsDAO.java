/*
 * Loads the ticket forms and attaches to each one the field definitions it lists. The call order
 * matters: ZendeskService.getTicketFields runs first, and only when it succeeds is a GET to
 * "/ticket_forms.json" sent. Each returned form gets its matching fields, then forms that are
 * inactive or hidden from end users are removed in place, and the result goes to the inherited
 * callback helper. A failure of the field lookup ends the flow without any form request.
 */
package com.etsy.alittle.android.dao.zendesk;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.zendesk.TicketField;
import com.etsy.alittle.android.entity.zendesk.TicketFields;
import com.etsy.alittle.android.entity.zendesk.TicketForm;
import com.etsy.alittle.android.entity.zendesk.TicketForms;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.zendesk.ZendeskRequest;
import com.etsy.alittle.android.service.ZendeskService;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.ListIterator;

public class TicketFormsDAO extends AbstractDAO<TicketForms> {

    private static final String TAG = TicketFormsDAO.class.getSimpleName();

    public TicketFormsDAO() {
        super();
    }

    public void get(final DAOCallback<TicketForms> callback) {

        // the ticket fields are fetched first so they can be attached to the ticket forms

        ZendeskService.getTicketFields(new DAOCallback<TicketFields>() {

            // Forwards the caller's fragment so the nested field lookup reports against the same
            // source fragment as the outer request.
            @Override
            public Fragment getSourceFragment() {
                return callback.getSourceFragment();
            }

            @Override
            public void onResponse(final TicketFields ticketFieldsResponse) {

                // The fields response is captured as final so the form callback can read it after
                // the second request completes.
                final ZendeskRequest<TicketForms> request = new ZendeskRequest<TicketForms>(Request.Method.GET, "/ticket_forms.json", new JacksonRequestCallback<TicketForms>(callback.getSourceFragment(), callback.getRequestPriority()) {

                    @Override
                    public void onResponse(TicketForms ticketFormsResponse, int statusCode, VolleyError error) {

                        if (ticketFormsResponse != null) {
                            if (ticketFormsResponse.getTicketForms() != null) {
                                ListIterator<TicketForm> iterator = ticketFormsResponse.getTicketForms().listIterator();

                                while (iterator.hasNext()) {
                                    TicketForm ticketForm = iterator.next();
                                    // Every form gets a fresh list, so a form with no matching
                                    // fields ends with an empty list, not null; matching runs
                                    // before the visibility filter, so forms that are dropped
                                    // later are matched too.
                                    ticketForm.setTicketFields(new ArrayList<TicketField>());

                                    if(ticketFieldsResponse.getTicketFields() != null) {
                                        for (TicketField ticketField : ticketFieldsResponse.getTicketFields()) {
                                            // Fields are added in the order of the fields
                                            // response, and the same TicketField object can be
                                            // shared by several forms; for example a form listing
                                            // ids [10, 12] against fields 10, 11, 12 gets fields
                                            // 10 and 12.
                                            if (ticketForm.getTicketFieldIds().contains(ticketField.getId())) {
                                                ticketForm.getTicketFields().add(ticketField);
                                            }
                                        }
                                    }
                                }

                                // drop forms that are inactive or not visible to end users
                                if(ticketFormsResponse.getTicketForms() != null && !ticketFormsResponse.getTicketForms().isEmpty()) {
                                    // Removing by index from the end keeps the indices of forms
                                    // not yet checked valid while entries are dropped.
                                    for (int i = ticketFormsResponse.getTicketForms().size() - 1; i >= 0; i--) {
                                        TicketForm ticketForm = ticketFormsResponse.getTicketForms().get(i);
                                        if (!ticketForm.isActive() || !ticketForm.isEndUserVisible()) {
                                            ticketFormsResponse.getTicketForms().remove(i);
                                        }
                                    }
                                }
                            }
                        }

                        // When the form request fails the response is null and is passed on with
                        // the Volley error as it is.
                        TicketFormsDAO.this.callback(ticketFormsResponse, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(TicketForms.class);
                    }
                });

                TicketFormsDAO.this.executeRequest(request);
            }

            @Override
            public void onAPIError(ApiException<TicketFields> error) {

                // An API error on the field lookup is turned into an empty TicketForms carrying
                // only the error code, sent with no Volley error so the caller sees an API
                // failure, not a network one.
                TicketForms response = new TicketForms();
                response.setError(error.getError().getCode());

                TicketFormsDAO.this.callback(response, null, callback);
            }

            @Override
            public void onRequestError(VolleyError error) {
                // A network failure of the field lookup yields no forms at all, only the error.
                TicketFormsDAO.this.callback(null, error, callback);
            }

        });
    }
}
