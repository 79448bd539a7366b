/*
 * Loads the ticket field definitions with a GET to "/ticket_fields.json" and keeps only the ones
 * that are active and visible in the portal. Filtering happens in place on the parsed TicketFields
 * list before the result, or a null response, is passed with any Volley error to the inherited
 * callback helper.
 */
package com.etsy.alittle.android.dao.zendesk;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.zendesk.TicketField;
import com.etsy.alittle.android.entity.zendesk.TicketFields;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.zendesk.ZendeskRequest;
import com.fasterxml.jackson.databind.JavaType;

public class TicketFieldsDAO extends AbstractDAO<TicketFields> {

    private static final String TAG = TicketFieldsDAO.class.getSimpleName();

    public TicketFieldsDAO() {
        super();
    }

    public void get(final DAOCallback<TicketFields> callback) {
        final ZendeskRequest<TicketFields> request = new ZendeskRequest<TicketFields>(Request.Method.GET, "/ticket_fields.json", new JacksonRequestCallback<TicketFields>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(TicketFields ticketFieldsResponse, int statusCode, VolleyError error) {

                // drop fields that are inactive or hidden from the portal
                if(ticketFieldsResponse != null) {
                    if (ticketFieldsResponse.getTicketFields() != null && !ticketFieldsResponse.getTicketFields().isEmpty()) {
                        // Walking from the last index down lets remove(i) run without shifting any
                        // entry still to be checked; a forward loop over fields [A inactive, B
                        // inactive] would remove A at 0, move B to 0, then stop at i = 1 and keep
                        // B.
                        for (int i = ticketFieldsResponse.getTicketFields().size() - 1; i >= 0; i--) {
                            TicketField ticketField = ticketFieldsResponse.getTicketFields().get(i);
                            if (!ticketField.isActive() || !ticketField.isVisibleInPortal()) {
                                ticketFieldsResponse.getTicketFields().remove(i);
                            }
                        }
                    }
                }

                // A failed request reaches here with a null response, which skips the filtering
                // and is passed on unchanged alongside the error.
                TicketFieldsDAO.this.callback(ticketFieldsResponse, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                // Tells Jackson to read the body as a TicketFields wrapper.
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(TicketFields.class);
            }
        });

        executeRequest(request);
    }
}
